/*
 * Turns an uploaded spreadsheet attachment into one placement record per station row for the
 * current plan device, carrying position, material, location and dosage but no coordinates.
 * parseAtt runs proDevCodeIsOk first and returns only its error rows if the plan's device table
 * fails the check. Otherwise the first sheet is opened, getTitle maps header labels in the second
 * row to column indexes, and iteratorToAddResultForm walks the data rows below using those
 * indexes. Index 0 means "not found", so a column in the first sheet column counts as absent.
 */
package com.renvevex.ims.smt.service.pgmanalysis.zhx.ver2;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 卧式
 */
public class ZhxVer2Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(ZhxVer2Analysis.class);

    private MessageHelper messageHelper;

    public ZhxVer2Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Returns either the device-check errors alone or the parsed rows with an empty error list; an
     * IOException while opening the workbook is rethrown as a BusinessException.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();


        proDevCodeIsOk(errorMsgList);
        if (null != errorMsgList && errorMsgList.size() > 0) {
            result.addErrorList(errorMsgList);
            return result;
        }

        Workbook workbook = null;
        try {
            workbook = WorkbookFactory.create(new ByteArrayInputStream(attRow.getBytes("att_data")));
        } catch (IOException e) {
            throw new BusinessException(e.getMessage(), e);
        }
        // Only the first sheet is read.
        Sheet sheet = workbook.getSheetAt(0);
        DataRow titleMap = getTitle(sheet);
        iteratorToAddResultForm(titleMap, sheet, resultFormList);

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);

        return result;
    }

    /**
     * Reads the second sheet row (index 1) as headers and records each known label's column,
     * compared without case; a repeated label keeps its last column. Two station labels are
     * tracked so either header spelling can supply the station column.
     */
    private DataRow getTitle(Sheet sheet) {
        DataRow resultMap = DataRowImpl.create();
        Integer
                idxLocId = 0, idxPosId = 0, idxPosId2 = 0,
                idxMtrlCode = 0;


        Row row = sheet.getRow(1);
        short lastCellNum = row.getLastCellNum();
        for (int i = 0; i < lastCellNum; i++) {
            Cell cell = row.getCell(i);
            String cellText = SmtPgmAnalysisUtil.getCellValueAsString(cell);
            if (StringUtils.equalsIgnoreCase(cellText, "元件位置")) {
                idxLocId = i;
            } else if (StringUtils.equalsIgnoreCase(cellText, "站位号码")) {
                idxPosId = i;
            } else if (StringUtils.equalsIgnoreCase(cellText, "站位")) {
                idxPosId2 = i;
            } else if (StringUtils.equalsIgnoreCase(cellText, "元件编号")) {
                idxMtrlCode = i;
            }
        }
        // Falls back to the second station label when the first is absent: with "站位" in column 4
        // and no "站位号码", idxPosId becomes 4.
        if (idxPosId == 0) {
            idxPosId = idxPosId2;
        }
        resultMap.setObject("idxLocId", idxLocId);
        resultMap.setObject("idxPosId", idxPosId);
        resultMap.setObject("idxPosId2", idxPosId2);
        resultMap.setObject("idxMtrlCode", idxMtrlCode);
        return resultMap;
    }

    /**
     * Builds one DataRow per kept sheet row starting at index 2; mtrl_code falls back to the
     * station text when no material column exists, and point_loc stays unset when no location
     * column exists.
     */
    private void iteratorToAddResultForm(final DataRow titleMap, final Sheet sheet, final List<DataRow> resultFormList) {
        debug("method:[{}] begin", "iteratorToAddResultForm");
        Integer idxLocId = titleMap.getInt("idxLocId");
        Integer idxPosId = titleMap.getInt("idxPosId"), idxPosId2 = titleMap.getInt("idxPosId2"),
                idxMtrlCode = titleMap.getInt("idxMtrlCode");

        String devCode = getCurrentPlDevRow().getString("dev_code");

        Integer lastRow = sheet.getLastRowNum();
        // getLastRowNum is inclusive, so the last row is processed; missing rows come back null
        // and are skipped.
        for (int rowIdx = 2; rowIdx <= lastRow; rowIdx++) {
            Row row = sheet.getRow(rowIdx);
            if (row == null) {
                continue;
            }
            // When no station column was found, idxPosId is 0, so column 0 is read and the skip
            // test below is off, keeping each non-null row with that cell's text as pos_code.
            Cell cell = row.getCell(idxPosId);
            String aPosCode = null, cellVal = SmtPgmAnalysisUtil.getCellValueAsString(cell);
            // skip rows with an empty station or the "999E" placeholder station
            final boolean tmpBool = idxPosId > 0 && (StringUtils.isEmpty(cellVal) || StringUtils.equalsIgnoreCase(cellVal, "999E"));


            if (tmpBool) {
                continue;
            } else {
                aPosCode = cellVal;
            }


            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", devCode);
            resultForm.setObject("pos_code", aPosCode);
            // sub_code is always 1 for this format.
            resultForm.setObject("sub_code", "1");
            if (idxMtrlCode > 0) {
                Cell mtrlCodeCell = row.getCell(idxMtrlCode);
                resultForm.setObject("mtrl_code", SmtPgmAnalysisUtil.getCellValueAsString(mtrlCodeCell));
            } else {
                resultForm.setObject("mtrl_code", aPosCode);
            }
            if (idxLocId > 0) {
                Cell locCell = row.getCell(idxLocId);
                resultForm.setObject("point_loc", SmtPgmAnalysisUtil.getCellValueAsString(locCell));
            }
            // dosage is 1 only when a non-empty point_loc was read, else 0.
            resultForm.setObject("dosage",
                    resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);


            resultFormList.add(resultForm);
        }
        debug("method:[{}] complete", "iteratorToAddResultForm");
    }


    /**
     * Adds at most one error row: SMT0854 when the plan's device table has no row with pro_ana_id
     * SPRO011 (ignoring case), SMT0855 when such rows exist but none matches the current dev_code.
     * A null table adds nothing, so parsing continues.
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        DataRow currentDsDevRow = getCurrentPlDevRow();
        String devCode = currentDsDevRow.getString("dev_code"), dmdCode = currentDsDevRow.getString("dmd_code");
        DataTable dsDevRowList = getPlDevTable();
        if (null == dsDevRowList) {
            return;
        }
        List<DataRow> dsDevList = dsDevRowList.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO011"))
                .collect(Collectors.toList());
        if (null != dsDevList && dsDevList.size() > 0) {
            boolean anyMatch = dsDevList.stream().anyMatch(
                    x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), currentDsDevRow.getString("dev_code")));
            if (!anyMatch) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", devCode);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                return;
            }
        } else {
            // The 0854 message takes the device code, dmd_code and the localized SPRO011 name.
            String spro011Name = messageHelper.get("pro_ana_id.SPRO011");
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro011Name);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0854");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }

    /**
     * Skips the logger call unless debug is enabled.
     */
    private void debug(String message, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(message, params);
        }
    }

}
