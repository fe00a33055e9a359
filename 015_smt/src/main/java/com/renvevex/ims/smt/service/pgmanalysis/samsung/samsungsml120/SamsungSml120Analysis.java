/*
 * Turns a tab-separated placement program text file, stored as attachment bytes, into placement
 * rows and error rows for one device. parseAtt decodes the bytes with the device's configured
 * charset. It reads the part-information block into a part-to-description map, then hands that map
 * to parseStepInformation. That method locates the column headers, checks that each needed header
 * exists, validates each data row with checkArrIsValid and builds result rows with createTmpDs.
 * All of these read the same decoded line list and accumulate into lists that parseAtt owns.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsml120;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the current device row and its pro_prm settings through getCurrentPlDevRow from the parent
 * class, so that row must be set before parsing.
 */
public class SamsungSml120Analysis extends AbstractPgmAnalysis {
	private Logger logger = LoggerFactory.getLogger(SamsungSml120Analysis.class);
	/**
	 * Resolves localized error texts and column captions for every error row this class builds.
	 */
	private MessageHelper messageHelper;

	/**
	 * Takes the message helper from the same bean context that the parent receives.
	 */
	public SamsungSml120Analysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Returns both lists together: error rows, and result rows that are kept only when the header
	 * check in parseStepInformation passed.
	 */
	@Override
	protected ParserResult parseAtt(final DataRow attRow) {
		ParserResult result = new ParserResult();

		final String encodeCode = getEncodeCode();
		// A missing or empty encode_code in pro_prm falls back to UTF-8; an unknown charset name
		// makes Charset.forName throw.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? (Charset.forName(encodeCode)) : (StandardCharsets.UTF_8);
		Integer rowIdx = -1;
		List<String> lines = null;
		try {
			lines = (TextFileUtils.readLines(attRow.getBytes("att_data"), charset));
		} catch (Exception e) {
			// Any read or decode failure is rethrown as a BusinessException carrying the original
			// message, so no partial result is returned.
			throw new BusinessException(e.getMessage(), e);
		}
		final int iCount = lines.size();
		final int jbCount = 1;
		final int skipIndex = -1;
		final int noIndex = -1;

		// Maps a part name to its description from the part-information block; createTmpDs reads
		// it to fill fed_desc.
		Map<String, String> feederListMap = new HashMap<String, String>(16);
		List<DataRow> errorMsgList = new ArrayList<DataRow>();
		List<DataRow> resultFormList = new ArrayList<DataRow>();

		String partInformationStr = "[partInformation]";
		// Matches a whole line against the section marker ignoring case; -1 means the marker is
		// absent and the block is skipped.
		rowIdx = SmtPgmAnalysisUtil.findStrInLine((String x) -> Objects.equals(x.toUpperCase(), partInformationStr.toUpperCase()), lines, -1);
		debug("find:[{}],rowIdx:[{}]", partInformationStr, rowIdx);
		// Requires at least two lines after the marker before the last line. For example, with 5
		// lines the marker must be at index 2 or lower.
		if ((rowIdx != -1) && ((rowIdx + 1) < (iCount - 1))) {
			parsePartInformation(rowIdx, feederListMap, lines);
		}

		String stepInformationStr = "[Step Information]";
		// Matches the step marker as a prefix, so text after it on the same line is allowed,
		// unlike the exact match used for the part marker.
		rowIdx = SmtPgmAnalysisUtil.findStrInLine((String x) -> {
			return x.toUpperCase().startsWith(stepInformationStr.toUpperCase());
		}, lines, -1);

		boolean continueRun = false;
		List<DataRow> tmpDsList = new ArrayList<DataRow>();
		if ((rowIdx != -1) && ((rowIdx + 1) < (iCount - 1))) {
			continueRun = parseStepInformation(attRow.getString("att_name"), rowIdx, errorMsgList, feederListMap, tmpDsList, lines);
		}
		debug("continueRun:[{}]", continueRun);

		// A false result means a required header column was missing; any rows collected before
		// that point are dropped and only the errors are reported.
		if ((continueRun) && null != tmpDsList && tmpDsList.size() > 0) {
			resultFormList.addAll(tmpDsList);
		}

		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);

		return result;
	}

	/**
	 * Starts two lines after the marker, stepping past the marker and the line after it. It stops
	 * at the first blank line, so an empty line ends the block.
	 */
	private void parsePartInformation(Integer rowIdx, Map<String, String> feederListMap, List<String> lines) {
		debug("method:[{}] begin", "parsePartInformation");
		rowIdx += 2;
		for (int i = rowIdx; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rwoIdx:[{}],rowData:[{}]", i, rowData);
			if (StringUtils.isEmpty(rowData)) {
				break;
			}
			// Splits on the tab character; String.split drops trailing empty cells, so a row whose
			// last cells are blank yields fewer fields.
			String[] arr = rowData.split(String.valueOf((char) 9));
			// Rows with five or more fields map column 1 to column 4; a repeated key keeps the
			// later row's value.
			if (arr.length > 4) {
				feederListMap.put(arr[1], arr[4]);
			}
		}
	}

	/**
	 * Returns true when there is nothing to parse or parsing ran, even if some rows failed
	 * validation. It returns false only when a header column is missing, which tells parseAtt to
	 * discard tmpDsList.
	 */
	private boolean parseStepInformation(final String fileName, int rowIdx, List<DataRow> errorMsgList, Map<String, String> feederListMap, List<DataRow> tmpDsList, List<String> lines) {
		debug("method:[{}] begin", "parseStepInformation");
		rowIdx++;
		String stationStr = "Station:".toUpperCase();
		int stationRowIdx = -1;
		// Searches forward from the line after the step marker for the first line beginning with
		// "Station:", ignoring case.
		for (int i = rowIdx; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			if (rowData.toUpperCase().startsWith(stationStr.toUpperCase())) {
				stationRowIdx = i;
				break;
			}
		}

		// No station line means no rows and no error; the caller still treats this as success.
		if (stationRowIdx == -1) {
			debug("can not find \"Station:\"return ");
			return true;
		}

		rowIdx = stationRowIdx;
		// The column title row sits two lines below the station line.
		rowIdx += 2;
		debug("find \"Station:\",rowIdx:[{}],rowData:[{}]", rowIdx);
		if (rowIdx >= lines.size()) {
			return true;
		}

		final String rowDataTitle = StringUtils.trimToEmpty(lines.get(rowIdx));
		final String[] arrTitle = rowDataTitle.split(String.valueOf((char) 9));

		final String refStr = "Ref.";
		final String posXxStr = "Pos X";
		final String posYyStr = "Pos Y";
		final String posRrStr = "Pos R";
		final String fdrStr = "FDR";
		final String partnameStr = "Partname";
		final String skStr = "SK";

		// Maps fixed lookup names to header texts, so checkArrIsValid and createTmpDs can find a
		// column index without repeating the header literals.
		final Map<String, String> keyMap = new HashMap<String, String>(16);
		keyMap.put("refStr", refStr);
		keyMap.put("posXxStr", posXxStr);
		keyMap.put("posYyStr", posYyStr);
		keyMap.put("posRrStr", posRrStr);
		keyMap.put("fdrStr", fdrStr);
		keyMap.put("partnameStr", partnameStr);
		keyMap.put("skStr", skStr);

		Integer refIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, refStr);
		Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posXxStr);
		Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posYyStr);
		Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posRrStr);
		Integer fdrIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, fdrStr);
		Integer partnameIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, partnameStr);

		Integer skIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, skStr);
		// Falls back to the spaced header spelling, but the index is still stored under "Partname"
		// in keyIndexMap.
		if (partnameIdx == -1) {
			debug("partnameIdx=-1,match \"Part name\" in arr");
			partnameIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "Part name");
			debug("partnameIdx:[{}]", partnameIdx);
		}

		// Header text to column index, with -1 meaning the header was not found; validateArrIndex
		// turns each -1 into an error.
		final Map<String, Integer> keyIndexMap = new HashMap<String, Integer>(16);
		keyIndexMap.put(refStr, refIdx);
		keyIndexMap.put(posXxStr, xIdx);
		keyIndexMap.put(posYyStr, yIdx);
		keyIndexMap.put(posRrStr, rIdx);
		keyIndexMap.put(fdrStr, fdrIdx);
		keyIndexMap.put(partnameStr, partnameIdx);
		keyIndexMap.put(skStr, skIdx);
		List<DataRow> validErrMsgList = validateArrIndex(keyIndexMap);
		if (null != validErrMsgList && validErrMsgList.size() > 0) {
			errorMsgList.addAll(validErrMsgList);
			return false;
		}

		// Data rows begin right after the title row and end at the first blank line.
		rowIdx++;
		for (int i = rowIdx; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			if (StringUtils.isEmpty(rowData)) {
				break;
			}
			String[] arr = rowData.split(String.valueOf((char) 9));
			// A data row containing the "Ref." header text is taken as a repeated title row and is
			// not turned into a result.
			Integer ngIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, refStr);
			// Skips rows too short to hold both feeder and reference. For example, with fdrIdx 3
			// and refIdx 0, a row needs at least 4 fields.
			if (arr.length <= Math.max(fdrIdx, refIdx)) {
				continue;
			}
			String fdrVal = arr[fdrIdx];
			final String refVal = arr[refIdx];
			// Compares the concatenated feeder and reference against rows already built, so only
			// the first row for a given pair is kept.
			Optional<DataRow> findAny = tmpDsList.parallelStream().filter(resultForm -> Objects.equals(resultForm.getString("pos_code") + resultForm.getString("point_loc"), fdrVal + refVal)).findAny();
			// A row is used only if it has more than 10 fields, its feeder is not "A" (any case),
			// it is not a title row and it is not a duplicate.
			if ((arr.length > 10) && (!Objects.equals(fdrVal.toUpperCase(), "A")) && (ngIdx == -1) && (!findAny.isPresent())) {
				// Each row's errors are added and the loop goes on, so one file can yield both
				// valid rows and errors.
				List<DataRow> valErrMsgList = checkArrIsValid(fileName, i, keyMap, keyIndexMap, arr);
				if (null != valErrMsgList && valErrMsgList.size() > 0) {
					errorMsgList.addAll(valErrMsgList);
				} else {
					DataRow tmpDs = createTmpDs(keyMap, keyIndexMap, arr, feederListMap);
					tmpDsList.add(tmpDs);
				}
			}
		}
		return true;
	}

	/**
	 * Runs every check regardless of earlier failures, so one row can produce several errors.
	 * Messages use rowIdx + 1 as the line number shown to the user.
	 */
	private List<DataRow> checkArrIsValid(final String fileName, final int rowIdx, final Map<String, String> keyMap, final Map<String, Integer> keyIndexMap, final String[] arr) {
		List<DataRow> validErrMsgList = new ArrayList<DataRow>();
		if (arr.length < 10) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0868", new Object[]{fileName});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0868");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String partnameStr = keyMap.get("partnameStr");
		Integer partnameIdx = keyIndexMap.get(partnameStr);
		// The part name is trimmed for validation here, while createTmpDs stores the untrimmed
		// cell.
		String partnameVal = StringUtils.trim(arr[partnameIdx]);
		if (StringUtils.isEmpty(partnameVal)) {
			String mtrlCodeName = messageHelper.getColumn("mtrl_code");
			String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{mtrlCodeName, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0863");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		// Length limits come from the column definitions; for example, a part name one character
		// longer than MTRL_CODE's size gives SMT0846.
		int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();
		if (!StringUtils.isEmpty(partnameVal) && partnameVal.length() > mtrlCodeLength) {
			String mtrlCodeName = messageHelper.getColumn("mtrl_code");
			String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{mtrlCodeName, partnameVal, mtrlCodeLength});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0846");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String fdrStr = keyMap.get("fdrStr");
		Integer fdrIdx = keyIndexMap.get(fdrStr);
		String fdrVal = StringUtils.trimToEmpty(arr[fdrIdx]);
		if (StringUtils.isEmpty(fdrVal)) {
			String feederCodeName = messageHelper.getColumn("feeder_code");
			String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{feederCodeName, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0863");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		int feederCodeLength = BsColumnDescDef.FEEDER_CODE.getSize();
		if (!StringUtils.isEmpty(fdrVal) && fdrVal.length() > feederCodeLength) {
			String feederCodeName = messageHelper.getColumn("feeder_code");
			String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{feederCodeName, fdrVal, feederCodeLength});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0846");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		// Feeder codes must begin with F, R or T, ignoring case. An empty feeder fails this check
		// as well as the empty check above, giving two errors.
		if (!fdrVal.toUpperCase().startsWith("F") && !fdrVal.toUpperCase().startsWith("R") && !fdrVal.toUpperCase().startsWith("T")) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0869", new Object[]{fdrVal});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0869");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String refStr = keyMap.get("refStr");
		Integer refIdx = keyIndexMap.get(refStr);
		String refVal = arr[refIdx];
		if (StringUtils.isEmpty(refVal)) {
			String pointLocName = messageHelper.getColumn("point_loc");
			String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{pointLocName, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0863");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();
		if (refVal.length() > pointLocLength) {
			String pointLocName = messageHelper.getColumn("point_loc");
			String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{pointLocName, refVal, pointLocLength});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0846");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String xIdStr = keyMap.get("posXxStr");
		Integer xIdx = keyIndexMap.get(xIdStr);
		String xIdVal = arr[xIdx];
		// strToBigDecimal is given null as its fallback, so a value it cannot parse comes back as
		// null and is reported as SMT0859.
		BigDecimal xIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xIdVal, null);
		if (null == xIdValDecimal) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"X", xIdVal, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0859");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String yIdStr = keyMap.get("posYyStr");
		Integer yIdx = keyIndexMap.get(yIdStr);
		String yIdVal = arr[yIdx];
		BigDecimal yIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yIdVal, null);
		if (null == yIdValDecimal) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"Y", yIdVal, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0859");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}

		String rIdStr = keyMap.get("posRrStr");
		Integer rIdx = keyIndexMap.get(rIdStr);
		String rIdVal = arr[rIdx];
		BigDecimal rIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(rIdVal, null);
		if (null == rIdValDecimal) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"R", rIdVal, (rowIdx + 1)});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0859");
			errRow.setObject("msg", errMsg);
			validErrMsgList.add(errRow);
		}
		return validErrMsgList;
	}

	/**
	 * Builds one result row from a data row that passed checkArrIsValid. Coordinates are parsed
	 * again here with the same null fallback, and dosage is always 1.
	 */
	private DataRow createTmpDs(final Map<String, String> keyMap, final Map<String, Integer> keyIndexMap, final String[] arr, final Map<String, String> feederListMap) {
		DataRow resultForm = DataRowImpl.create();
		resultForm.setObject("dev_code", getCurrentPlDevRow().getString("dev_code"));
		String skIdStr = keyMap.get("skStr");
		Integer skIdx = keyIndexMap.get(skIdStr);
		resultForm.setObject("is_skip", arr[skIdx]);
		resultForm.setObject("dosage", BigDecimal.ONE);

		String partnameIdStr = keyMap.get("partnameStr");
		Integer partnameIdx = keyIndexMap.get(partnameIdStr);
		String partnameVal = arr[partnameIdx];
		resultForm.setObject("mtrl_code", partnameVal);

		String fdrIdStr = keyMap.get("fdrStr");
		Integer fdrIdx = keyIndexMap.get(fdrIdStr);
		String fdrVal = arr[fdrIdx];
		resultForm.setObject("pos_code", fdrVal);

		// derive the sub code from the feeder prefix
		String fc = StringUtils.left(fdrVal, 2).toUpperCase();
		if (Objects.equals(fc, "1F")) {
			resultForm.setObject("sub_code", "1");
		}
		if (Objects.equals(fc, "1R")) {
			resultForm.setObject("sub_code", "2");
		}
		if (Objects.equals(fc, "2F")) {
			resultForm.setObject("sub_code", "3");
		}
		if (Objects.equals(fc, "2R")) {
			resultForm.setObject("sub_code", "4");
		}
		if (Objects.equals(StringUtils.left(fc, 1), "T")) {
			resultForm.setObject("sub_code", "2");
		}

		String pointLocStr = keyMap.get("refStr");
		Integer refIdx = keyIndexMap.get(pointLocStr);
		resultForm.setObject("point_loc", arr[refIdx]);

		String xIdStr = keyMap.get("posXxStr");
		Integer xIdx = keyIndexMap.get(xIdStr);
		resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], null));

		String yIdStr = keyMap.get("posYyStr");
		Integer yIdx = keyIndexMap.get(yIdStr);
		resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], null));

		String rIdStr = keyMap.get("posRrStr");
		Integer rIdx = keyIndexMap.get(rIdStr);
		resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], null));

		// Looks up the description with the raw part-name cell, so it matches a column-1 key from
		// the part block only when the text is exactly equal.
		String val = feederListMap.get(partnameVal);
		if (!StringUtils.isEmpty(val)) {
			resultForm.setObject("fed_desc", val);
		} else {
			resultForm.setNull("fed_desc");
		}
		resultForm.setObject("board_code", "1");

		return resultForm;
	}

	/**
	 * Error order follows HashMap iteration over the header map, not the file's column order; each
	 * error names the missing header text.
	 */
	private List<DataRow> validateArrIndex(final Map<String, Integer> map) {
		final List<DataRow> errorMsgList = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			Integer value = entry.getValue();
			if (value == -1) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{entry.getKey()});
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0841");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
		}
		return errorMsgList;
	}

	/**
	 * Reads the pro_prm settings row nested in the current device row.
	 */
	private DataRow getProPrm() {
		DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrm;
	}

	/**
	 * Returns an empty string when encode_code is absent or empty, which parseAtt turns into
	 * UTF-8.
	 */
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	/**
	 * Skips the logger call entirely when debug logging is off.
	 */
	private void debug(String str, Object... params) {
		if (logger.isDebugEnabled()) {
			logger.debug(str, params);
		}
	}

}
