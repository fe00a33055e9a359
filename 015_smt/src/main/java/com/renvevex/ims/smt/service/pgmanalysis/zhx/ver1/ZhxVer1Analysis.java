/*
 * Turns an uploaded spreadsheet attachment into one placement record per used feeder row for the
 * current plan device. parseAtt first runs proDevCodeIsOk against the plan's device table and
 * returns early with only error rows if that check fails. Otherwise it opens the first sheet,
 * getTitle maps the header labels in the second row to column indexes, and iteratorToAddResultForm
 * walks the data rows below, filling position, material, coordinates, rotation, location and
 * dosage. Column index 0 doubles as "not found", so a column in the first sheet column is treated
 * as absent.
 */
package com.renvevex.ims.smt.service.pgmanalysis.zhx.ver1;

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
 * 立式
 */
public class ZhxVer1Analysis extends AbstractPgmAnalysis {

	private Logger logger = LoggerFactory.getLogger(ZhxVer1Analysis.class);

	private MessageHelper messageHelper;

	public ZhxVer1Analysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Returns either the device-check errors alone or the parsed rows plus an empty error list; a
	 * workbook read failure is rethrown as a BusinessException wrapping the IOException.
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
		// Only the first sheet is read; further sheets are ignored.
		Sheet sheet = workbook.getSheetAt(0);
		DataRow titleMap = getTitle(sheet);
		iteratorToAddResultForm(titleMap, sheet, resultFormList);

		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);

		return result;
	}

	/**
	 * Scans the header row once and records each known label's column, compared without case; when
	 * a label repeats the later column wins, so "X" in columns 3 and 7 yields 7. Labels that never
	 * appear keep 0, which the row loop reads as missing.
	 */
	private DataRow getTitle(Sheet sheet) {
		DataRow resultMap = DataRowImpl.create();
		int idxLocId = 0;
		int idXxPoint = 0;
		int idXyPoint = 0;
		int idXrPoint = 0;
		int idXposId = 0;
		int idxMtrlCode = 0;
		int idxJx = 0;

		// Headers sit in the second sheet row (index 1); data starts one row below.
		Row row = sheet.getRow(1);
		short lastCellNum = row.getLastCellNum();
		for (int i = 0; i < lastCellNum; i++) {
			Cell cell = row.getCell(i);
			String cellText = SmtPgmAnalysisUtil.getCellValueAsString(cell);
			if (StringUtils.equalsIgnoreCase(cellText, "L")) {
				idxLocId = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "X")) {
				idXxPoint = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "Y")) {
				idXyPoint = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "Dire")) {
				idXrPoint = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "Feeder")) {
				idXposId = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "PartNo")) {
				idxMtrlCode = i;
			} else if (StringUtils.equalsIgnoreCase(cellText, "方向")) {
				idxJx = i;
			}
		}
		resultMap.setObject("idxLocId", idxLocId);
		resultMap.setObject("idXxPoint", idXxPoint);
		resultMap.setObject("idXyPoint", idXyPoint);
		resultMap.setObject("idXrPoint", idXrPoint);
		resultMap.setObject("idXposId", idXposId);
		resultMap.setObject("idxMtrlCode", idxMtrlCode);
		resultMap.setObject("idxJx", idxJx);
		return resultMap;
	}

	/**
	 * Builds one DataRow per kept sheet row, reading a column only when its index is above 0 and
	 * otherwise falling back: mtrl_code to the feeder text, coordinates and rotation to zero,
	 * point_loc and verb_code left unset.
	 */
	private void iteratorToAddResultForm(final DataRow titleMap, final Sheet sheet, final List<DataRow> resultFormList) {
		debug("method:[{}] begin", "iteratorToAddResultForm");
		int idxLocId = titleMap.getInt("idxLocId");
		int idXxPoint = titleMap.getInt("idXxPoint"), idXyPoint = titleMap.getInt("idXyPoint"),
				idXrPoint = titleMap.getInt("idXrPoint");
		int idxPosId = titleMap.getInt("idXposId");
		int idxMtrlCode = titleMap.getInt("idxMtrlCode");
		int idxJx = titleMap.getInt("idxJx");

		String devCode = getCurrentPlDevRow().getString("dev_code");

		Integer lastRow = sheet.getLastRowNum();
		// getLastRowNum is inclusive, hence <=; gaps in the sheet come back as null rows and are
		// skipped.
		for (int rowIdx = 2; rowIdx <= lastRow; rowIdx++) {
			Row row = sheet.getRow(rowIdx);
			if (row == null) {
				continue;
			}
			Cell cell = row.getCell(idxPosId);
			String aPosCode = null, cellVal = SmtPgmAnalysisUtil.getCellValueAsString(cell);
			// A row is kept only when the Feeder column was found and its text is non-empty, so a
			// sheet without a Feeder header yields no records.
			if (idxPosId <= 0 || StringUtils.isEmpty(cellVal)) {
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
			if (idXxPoint > 0) {
				Cell xPointCell = row.getCell(idXxPoint);
				String xPointValStr = SmtPgmAnalysisUtil.getCellValueAsString(xPointCell);
				// Zero is passed to strToBigDecimal as its default value; the Y and rotation
				// columns below follow the same pattern.
				resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(xPointValStr, BigDecimal.ZERO));
			} else {
				resultForm.setObject("x_point", BigDecimal.ZERO);
			}
			if (idXyPoint > 0) {
				Cell yPointCell = row.getCell(idXyPoint);
				String yPointValStr = SmtPgmAnalysisUtil.getCellValueAsString(yPointCell);
				resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(yPointValStr, BigDecimal.ZERO));
			} else {
				resultForm.setObject("y_point", BigDecimal.ZERO);
			}
			if (idXrPoint > 0) {
				Cell rPointCell = row.getCell(idXrPoint);
				String rPointValStr = SmtPgmAnalysisUtil.getCellValueAsString(rPointCell);
				resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(rPointValStr, BigDecimal.ZERO));
			} else {
				resultForm.setObject("r_point", BigDecimal.ZERO);
			}
			if (idxLocId > 0) {
				Cell locCell = row.getCell(idxLocId);
				resultForm.setObject("point_loc", SmtPgmAnalysisUtil.getCellValueAsString(locCell));
			}
			if (idxJx > 0) {
				Cell verbCodeCell = row.getCell(idxJx);
				resultForm.setObject("verb_code", SmtPgmAnalysisUtil.getCellValueAsString(verbCodeCell));
			}
			// dosage is 1 when a non-empty point_loc was read and 0 otherwise, which includes
			// every row when the L column is missing.
			resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);

			resultFormList.add(resultForm);
		}
		debug("method:[{}] complete", "iteratorToAddResultForm");
	}

	/**
	 * 判断是否满足的SPRO01-1开发
	 * 
	 * @param errorMsgList
	 */
	private void proDevCodeIsOk(List<DataRow> errorMsgList) {
		// Adds at most one error row: SMT0854 when no device row has pro_ana_id SPRO011 (ignoring
		// case), SMT0855 when such rows exist but none carries the current dev_code. A null device
		// table adds nothing and parsing goes on.
		DataRow currentDsDevRow = getCurrentPlDevRow();
		String devCode = currentDsDevRow.getString("dev_code"), dmdCode = currentDsDevRow.getString("dmd_code");
		DataTable dsDevRowList = getPlDevTable();
		if (null == dsDevRowList) {
			return;
		}
		// 查出当前计划主题下的生产类型为SPRO01-1的开发项目
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO011"))
				.collect(Collectors.toList());
		// 判断此类型的开发是否存在添加操作时进行解析程式的开发
		if (null != dsDevList && dsDevList.size() > 0) {
			// 判断此机种是否为SPRO01-1开发项内的机种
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
			// The 0854 message is filled with the device code, dmd_code and the localized name of
			// the SPRO011 type.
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
