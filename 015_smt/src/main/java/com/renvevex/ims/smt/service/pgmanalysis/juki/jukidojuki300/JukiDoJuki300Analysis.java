/*
 * Parses an uploaded placement-program text file into one result row per placement point for the
 * current line device. parseAtt first checks the line's device setup and stops with error rows if
 * that check fails. Otherwise it decodes the file and keeps only section markers, header rows and
 * digit-led data rows, with a blank line before each section. It then counts the circuit rows,
 * reads placement points (repeated once per circuit) and pick rows, spreads each material's pick
 * positions across its points, and turns the points into rows. Charset, model and position zero
 * filling come from the device's pro_prm row.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki300;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.juki.JukiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.juki.JukiSmtModelProEnum;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JUKI Do Juki 300 PGM解析
 */
public class JukiDoJuki300Analysis extends AbstractPgmAnalysis {
	private Logger logger = LoggerFactory.getLogger(JukiDoJuki300Analysis.class);
	
	private MessageHelper messageHelper;
	
	/**
	 * Keeps the context's MessageHelper for building the device-check error messages.
	 */
	public JukiDoJuki300Analysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Returns error rows and result rows in one ParserResult. The section scans below rely on the
	 * blank separators that iteratorToAddFileContent inserts and on the trailing blanks appended
	 * after it.
	 */
	@Override
	protected ParserResult parseAtt(final DataRow attRow) {
		// 解析结果
        final ParserResult result = new ParserResult();
        final String encodeCode = this.getEncodeCode();
        // Falls back to GBK when pro_prm has no encode_code; an unknown charset name makes
        // Charset.forName throw.
        final Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode):Charset.forName("GBK");
        final List<DataRow> errorMsgList = new ArrayList<>();
        final List<DataRow> resultFormList = new ArrayList<>();
        int jbCnt = 0;

		//检查线体设备数据
		this.proDevCodeIsOk(errorMsgList);
		// A failed device check returns only the error rows, so no file content is read.
		if (null != errorMsgList && errorMsgList.size() > 0) {
			result.addErrorList(errorMsgList);
			return result;
		}
	
		//吸取数据(物料与站位)
		final List<DsMtrlDto> dsMtrlDtoList = new ArrayList<>();
		//贴片数据(点位)
		final List<DsLocDto> dsLocDtoList = new ArrayList<>();
		//已拆分出有效的行
		final List<String> fileContentList = new ArrayList<>(); 
		//行数据
		List<String> lines = null;
		try {
			// Read failures are rethrown as BusinessException, keeping the cause.
			lines = (List) TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		this.iteratorToAddFileContent(fileContentList, lines);

		//最后添加4个空行
		for(int k = 0; k <= 3; k ++) {
			fileContentList.add("");
		}

		Integer cnts = fileContentList.size();
		// jbCnt counts the rows of the circuit configuration table. The marker sits at lstIdx, the
		// inserted blank at lstIdx+1 and the header at lstIdx+2, so data starts at lstIdx+3 and
		// runs up to the next blank. For example, a table with two numbered rows gives jbCnt 2.
		Integer lstIdx = this.findDlpzInFileContent(fileContentList);
		if (lstIdx > -1) {
			for(int k = (lstIdx + 3); k <= (cnts - 1); k ++) {
				String rowData = fileContentList.get(k);
				if (StringUtils.isEmpty(rowData)) {
					break;
				}
				jbCnt ++;
			}
		}
		// Without a circuit table, or with an empty one, each placement row still yields one
		// point.
		if (jbCnt == 0) {
			jbCnt = 1;
		}
		
		//拆分出贴片座标行信息
		lstIdx = this.findTpsjOrPlacementInFileContent(fileContentList);
		// Each placement row becomes jbCnt points, so with jbCnt 2 a ten-row table gives twenty
		// points.
		if (lstIdx > -1) {
			this.doWithFileContentToAddDsLocDto(lstIdx, jbCnt, cnts, dsLocDtoList, fileContentList);
		}

		//拆分出吸取数据信息
		lstIdx = this.findXqsjOrPickDataInFileContent(fileContentList);
		if (lstIdx > -1) {
			this.doWithFileContentToAddDsMtrlDto(lstIdx, cnts, dsMtrlDtoList, fileContentList);
		}
		
		//按物料编码统计数量
		Map<String, Long> mtrlCnMap = dsMtrlDtoList.stream().collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode, Collectors.counting()));
		//将站位信息同步到点位
		this.iteratorMtrlCnMap(dsMtrlDtoList, dsLocDtoList, mtrlCnMap);
		// Both lists are filled before conversion because iteratorMtrlCnMap writes position,
		// feeder description and package type into the placement points in place.
		this.iteratorDsLocDtoList(dsLocDtoList, resultFormList);
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		return result;
	}

	/**
	 * Builds one result row per point that has a position code; points left without one are
	 * dropped here.
	 */
	private void iteratorDsLocDtoList(final List<DsLocDto> dsLocDtoList, final List<DataRow> resultFormList) {
		this.debug("method:[{}] begin", "iteratorDsLocDtoList");
		final String model = this.getProPrmModel();
		final String devCode = this.getCurrentPlDevRow().getString("dev_code");
		for(DsLocDto dsLocDto : dsLocDtoList) {
			String aPosCode = dsLocDto.getPosCode();
			String aMtrlCode = dsLocDto.getMtrlCode();
			if (StringUtils.isEmpty(aPosCode)) {
				continue;
			}

			String astr = StringUtils.left(aPosCode, 2);
			String aSubCode = "2";
			if (StringUtils.equalsIgnoreCase(astr, "FL")) {
				aSubCode = "1";
			}
			if (StringUtils.equalsIgnoreCase(astr, "FR")) {
				aSubCode = "2";
			}
			if (StringUtils.equalsIgnoreCase(astr, "FL")) {
				aSubCode = "3";
			}
			if (StringUtils.equalsIgnoreCase(astr, "RR")) {
				aSubCode = "4";
			}
			if (StringUtils.equalsIgnoreCase(StringUtils.left(astr, 1), "F")) {
				aSubCode = "1";
			}
			if (StringUtils.equalsIgnoreCase(StringUtils.left(astr, 1), "R")) {
				aSubCode = "2";
			}

			// For the JM10 model the material code is cut before the first backslash, or failing
			// that the first slash, so "ABC\01" becomes "ABC".
			if (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_JM10.getSmtModelPro())) {
				String containStr = null;
				if (StringUtils.contains(aMtrlCode, "\\")) {
					containStr = "\\";
				} else if (StringUtils.contains(aMtrlCode, "/")) {
					containStr = "/";
				}
				if (!StringUtils.isEmpty(containStr)) {
					aMtrlCode = StringUtils.substringBefore(aMtrlCode, containStr);
				}
			}

			final DataRow resultForm = DataRowImpl.create();
			resultForm.setObject("dev_code", devCode);
			resultForm.setObject("mtrl_code", aMtrlCode);
			resultForm.setObject("pos_code", aPosCode);
			resultForm.setObject("sub_code", aSubCode);
			resultForm.setObject("is_skip", dsLocDto.getIsSkip());
			resultForm.setObject("x_point", dsLocDto.getxPoint());
			resultForm.setObject("y_point", dsLocDto.getyPoint());
			resultForm.setObject("r_point", dsLocDto.getrPoint());
			resultForm.setObject("point_loc", dsLocDto.getPointLoc());
			resultForm.setObject("fed_desc", dsLocDto.getFedDesc());
			resultForm.setObject("verb_code", "1");
			// dosage is 1 when the point has a component ID and 0 otherwise.
			resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc")?BigDecimal.ONE:BigDecimal.ZERO);
			resultFormList.add(resultForm);
		}
		this.debug("method:[{}] complete", "iteratorDsLocDtoList");
	}

	/**
	 * For each material code, hands out its pick rows over its placement points in file order. k
	 * is points per pick row, rounded down and at least 1. Pick row j fills points j*k to j*k+k-1,
	 * with both indexes held at the last element once they run past the end. Points still
	 * unflagged afterwards take the last pick row used. Example: 5 points and 2 pick rows give k
	 * 2, so pick 0 fills points 0 and 1, pick 1 fills 2 and 3, and point 4 also gets pick 1.
	 */
	private void iteratorMtrlCnMap(final List<DsMtrlDto> dsMtrlDtoList, final List<DsLocDto> dsLocDtoList,
										  final Map<String, Long> mtrlCnMap) {
		this.debug("method:[{}] begin", "iteratorMtrlCnMap");
		for(Map.Entry<String, Long> entry : mtrlCnMap.entrySet()) {
			String aMtrlCode = entry.getKey();
			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());
			// A material listed only in pick data, or only in placement data, is skipped, leaving
			// its points without a position.
			if (null == subDsMtrlDtoList || subDsMtrlDtoList.size() <= 0) {
				continue;
			}
			if (null == subDsLocDtoList || subDsLocDtoList.size() <= 0) {
				continue;
			}

			BigDecimal aPosCnDecimal = new BigDecimal(subDsLocDtoList.size());
			BigDecimal aMtrlCnDecimal = new BigDecimal(subDsMtrlDtoList.size());
			BigDecimal kDecimal = NumberUtils.divide(aPosCnDecimal, aMtrlCnDecimal, 0, RoundingMode.DOWN);
			// With more pick rows than points, e.g. 3 picks and 2 points, the quotient is 0 and k
			// becomes 1. Pick 2 then lands on the held last point and overwrites what pick 1 wrote
			// there.
			if (kDecimal.compareTo(BigDecimal.ZERO) == 0) {
				kDecimal = BigDecimal.ONE;
			}

			int aMtrlCn = aMtrlCnDecimal.intValue();
			int k = kDecimal.intValue();
			DsMtrlDto subDsMtrlDto = null;
			int outterTmp = 0;
			int innerTmp = 0;
			for(int j = 0; j <= (aMtrlCn - 1); j ++) {
				if (outterTmp > (subDsMtrlDtoList.size() - 1)) {
					outterTmp = subDsMtrlDtoList.size() - 1;
				}
				subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);

				for(int h = 0; h <= (k - 1); h ++) {
					if (innerTmp > (subDsLocDtoList.size() - 1)) {
						innerTmp = (subDsLocDtoList.size() - 1);
					}
					DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);
					this.syncDs(subDsLocDto, subDsMtrlDto);
					subDsLocDto.setHasChange(Boolean.TRUE);
					innerTmp ++;
				}
				outterTmp ++;
			}

			final DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
			// Only points not flagged by the loop above are synced here; hasChange is set nowhere
			// else in this class.
			List<DsLocDto> tmpList = subDsLocDtoList.stream().filter(x -> !x.getHasChange()).collect(Collectors.toList());
			tmpList.forEach(x->{
				if (null != subDsMtrlDtoFinal) {
					this.syncDs(x, subDsMtrlDtoFinal);
				}
			});
		}
		this.debug("method:[{}] complete", "iteratorMtrlCnMap");
	}

	/**
	 * Reads the pick table whose marker is at lstIdx. The header sits two rows below the marker,
	 * and data rows follow until the first blank. Nothing is added when the position or material
	 * column cannot be found.
	 */
	private void doWithFileContentToAddDsMtrlDto(Integer lstIdx, final Integer cnts, final List<DsMtrlDto> dsMtrlDtoList,
										final List<String> fileContentList) {
		this.debug("method:[{}] begin", "doWithFileContentToAddDsMtrlDto");
		lstIdx = lstIdx + 2;
		// Returns when the header row would fall on or past the last row, which is then one of the
		// appended blanks.
		if (lstIdx >= (cnts - 1)) {
			return;
		}
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(fileContentList.get(lstIdx));
		Integer posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "送料器类型");
		Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
		Integer posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装");
		// The position column is looked up by its Chinese names first and then by the English
		// header Pack; material falls back to Compo.
		if (posIdx == -1) {
			posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供应位置");
		}
		if (posIdx == -1) {
			posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Pack");
		}
		if (mtrlIdx == -1) {
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
		}

		Integer headerIdx = lstIdx;
		lstIdx = lstIdx + 1;
		if (posIdx > -1 && mtrlIdx > -1) {
			String model = this.getProPrmModel();
			String isPosFillzero = this.getProPrmIsPosFillZero();
			for(int i = lstIdx; i < fileContentList.size(); i ++) {
				String lstValue = fileContentList.get(i);
				this.debug("rowIdx:[{}],lstValue:[{}]", i, lstValue);
				if (StringUtils.isEmpty(lstValue)) {
					break;
				}

				// Closes the gap after feeder prefixes so the code stays one token when the row is
				// split on tabs and spaces. With zero filling "F- 3" becomes "F-03", otherwise
				// "F-3". Only the first occurrence of each prefix in the row is replaced.
				if (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JX_300LED_FD.getSmtModelPro())
						|| StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_JM10.getSmtModelPro())
						|| StringUtils.equalsIgnoreCase(isPosFillzero, "Y")) {
					lstValue = StringUtils.replaceOnce(lstValue, "F- ", "F-0");
					lstValue = StringUtils.replaceOnce(lstValue, "FL- ", "FL-0");
					lstValue = StringUtils.replaceOnce(lstValue, "FR- ", "FR-0");
					lstValue = StringUtils.replaceOnce(lstValue, "R- ", "R-0");
					lstValue = StringUtils.replaceOnce(lstValue, "RL- ", "RL-0");
					lstValue = StringUtils.replaceOnce(lstValue, "RR- ", "RR-0");
				} else {
					lstValue = StringUtils.replaceOnce(lstValue, "F- ", "F-");
					lstValue = StringUtils.replaceOnce(lstValue, "FL- ", "FL-");
					lstValue = StringUtils.replaceOnce(lstValue, "FR- ", "FR-");
					lstValue = StringUtils.replaceOnce(lstValue, "R- ", "R-");
					lstValue = StringUtils.replaceOnce(lstValue, "RL- ", "RL-");
					lstValue = StringUtils.replaceOnce(lstValue, "RR- ", "RR-");
				}

				arr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
				String aFedDesc = "";
				Integer aPosType = null;
				String aPosCode = "";

				// Rows too short to hold both the position and material columns are skipped
				// without an error.
				int max = IntStream.of(posIdx, mtrlIdx).max().getAsInt();
				if (arr.length > max) {
					aPosCode = arr[posIdx];
					// On JM10 the column right after the position is taken as the feeder
					// description, and package type 1 is set when the 包装 cell contains 带状. Other
					// models leave the description empty and the type null.
					if (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_JM10.getSmtModelPro())) {
						if (arr.length > (posIdx + 1)) {
							aFedDesc = arr[posIdx + 1];
						}

						if (posTypeIdx > -1 && arr.length > posTypeIdx) {
							if (StringUtils.containsIgnoreCase(arr[posTypeIdx], "带状")) {
								aPosType = 1;
							}
						}
					}

					String aPosCodeLeft4 = StringUtils.leftPad(aPosCode, 4);
					final List<String> tmpList = Arrays.asList("MTS-", "MTC-");
					// A position cell that is exactly MTS- or MTC- is joined with the next column,
					// so "MTS- 12" yields "MTS-12".
					if (aPosCode.length() == 4 && tmpList.contains(aPosCodeLeft4)) {
						aPosCode = aPosCode + arr[posIdx + 1];
					}

					final DsMtrlDto dsMtrlDto = new DsMtrlDto();
					dsMtrlDto.setMtrlCode(arr[mtrlIdx]);
					dsMtrlDto.setPosCode(aPosCode);
					dsMtrlDto.setFedDesc(aFedDesc);
					dsMtrlDto.setPosType(aPosType);
					dsMtrlDtoList.add(dsMtrlDto);
				}
			}
			this.debug("method:[{}] complete", "doWithFileContentToAddDsMtrlDto");
		}
	}

	/**
	 * Returns the index of the first row equal to one of the pick-data markers, or -1. Rows are
	 * trimmed earlier, so a match needs the exact marker text, including its inner spaces.
	 */
	private Integer findXqsjOrPickDataInFileContent(final List<String> fileContentList) {
		this.debug("method:[{}] begin", "findXqsjOrPickDataInFileContent");
		final List<String> tmpList = Arrays.asList("< 吸取数据:个别输入顺 >", "< 吸取数据: 输入顺序 >", "< Pick data/input seq. >");
		Integer lstIdx = -1;
		for(int i = 0; i < fileContentList.size(); i ++) {
			String rowData = fileContentList.get(i);
			this.debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			if (tmpList.contains(rowData)) {
				lstIdx = i;
				break;
			}
		}
		this.debug("lstIdx:[{}]", lstIdx);
		this.debug("method:[{}] complete", "findXqsjOrPickDataInFileContent");
		return lstIdx;
	}

	/**
	 * Reads the placement table laid out like the pick table. Component ID, X, Y, angle and
	 * material columns must all be found, or no point is added; the skip column is optional.
	 */
	private void doWithFileContentToAddDsLocDto(Integer lstIdx, final Integer jbCnt, final Integer cnts,
										 final List<DsLocDto> dsLocDtoList, final List<String> fileContentList) {
		this.debug("method:[{}] begin", "doWithFileContentToAddDsLocDto");
		lstIdx = lstIdx + 2;
		if (lstIdx >= (cnts - 1)) {
			return;
		}
		String rowData = fileContentList.get(lstIdx);
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
		Integer locIdx, xIdx, yIdx, rIdx, mtrlIdx, skipIdx;
		locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件ID");
		xIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "X");
		yIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Y");
		rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "角度");
		mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
		skipIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "忽略");
		if (locIdx == -1) {
			locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "CompID");
		}
		if (rIdx == -1) {
			rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Angle");
		}
		if (mtrlIdx == -1) {
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
		}

		Integer headerIdx = lstIdx;
		lstIdx = lstIdx + 1;
		// max is the highest needed column index, so a data row must have more tokens than that to
		// be read.
		int max = IntStream.of(locIdx, xIdx, yIdx, rIdx, mtrlIdx).max().getAsInt();
		if (locIdx > -1 && xIdx > -1 && yIdx > -1 && rIdx > -1 && mtrlIdx > -1) {
			for(int i = lstIdx; i < fileContentList.size(); i ++) {
				String lstValue = fileContentList.get(i);
				this.debug("rowIdx:[{}],rowData:[{}]", i, lstValue);

				if (StringUtils.isEmpty(lstValue)) {
					break;
				}

				String[] lstValueArr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
				if (lstValueArr.length > max) {
					for(int x = 0; x < jbCnt; x ++) {
						final DsLocDto dsLocDto = new DsLocDto();
						dsLocDto.setMtrlCode(lstValueArr[mtrlIdx]);
						dsLocDto.setPointLoc(lstValueArr[locIdx]);
						// X, Y and angle go through strToBigDecimal with zero as the fallback
						// argument.
						dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[xIdx], BigDecimal.ZERO));
						dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[yIdx], BigDecimal.ZERO));
						dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[rIdx], BigDecimal.ZERO));
						// A point is marked skipped only when the 忽略 cell reads 是; a missing
						// column or a short row gives N.
						if (skipIdx > -1 && lstValueArr.length > skipIdx && StringUtils.equalsIgnoreCase(lstValueArr[skipIdx], "是")) {
							dsLocDto.setIsSkip("Y");
						} else {
							dsLocDto.setIsSkip("N");
						}
						dsLocDtoList.add(dsLocDto);
					}
				}
			}
		}
		this.debug("method:[{}] complete", "doWithFileContentToAddDsLocDto");
	}

	/**
	 * Same search as findXqsjOrPickDataInFileContent, but for the placement-data markers.
	 */
	private Integer findTpsjOrPlacementInFileContent(final List<String> fileContentList) {
		this.debug("method:[{}] begin", "findTpsjOrPlacementInFileContent");
		Integer lstIdx = -1;
		final List<String> tmpList = Arrays.asList("< 贴片数据:输入顺序 >", "< Placement data/input seq.>");
		for(int i = 0; i < fileContentList.size(); i ++) {
			String rowData = fileContentList.get(i);
			this.debug("rowIndex:[{}],rowData:[{}]", i, rowData);
			if (tmpList.contains(rowData)) {
				lstIdx = i;
				break;
			}
		}
		this.debug("LstIdx:[{}]", lstIdx);
		this.debug("method:[{}] complete", "findTpsjOrPlacementInFileContent");
		return lstIdx;
	}

	/**
	 * Finds the circuit configuration marker, comparing without regard to case; returns -1 when it
	 * is absent.
	 */
	private Integer findDlpzInFileContent(final List<String> fileContentList) {
		this.debug("method:[{}] begin", "findDlpzInFileContent");
		Integer lstIdx = -1;
		for(int i = 0; i < fileContentList.size(); i ++) {
			String rowData = fileContentList.get(i);
			this.debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			if (StringUtils.equalsIgnoreCase(rowData, "[电路配置]")) {
				lstIdx = i;
				break;
			}
		}
		this.debug("method:[{}] complete", "findDlpzInFileContent");
		return lstIdx;
	}

	/**
	 * Keeps a trimmed row only if it is a section marker, a header row whose first token is 编号 or
	 * No., or a row whose first token is all digits. Blank and other lines are dropped. A blank is
	 * inserted before each marker and header, so within fileContentList a blank always ends a
	 * table. Example: marker, header, "1 ..." become "", marker, "", header, "1 ...".
	 */
	private void iteratorToAddFileContent(final List<String> fileContentList, final List<String> lines) {
		this.debug("method:[{}] begin", "iteratorToAddFileContent");
		final List<String> tmpList = Arrays.asList("[电路配置]", "< 贴片数据:输入顺序 >", "< 吸取数据:个别输入顺 >", "< 吸取数据: 输入顺序 >", "< Placement data/input seq.>", "< Pick data/input seq. >");
		final List<String> tmpList2 = Arrays.asList("编号", "No.");
		for(int i = 0; i < lines.size(); i ++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			this.debug("rowIndex:[{}],rowData:[{}]", i, rowData);

			String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
			boolean tmpBool = (tmpList.contains(rowData)) ||
							   (!StringUtils.isEmpty(rowData) && tmpList2.contains(arr[0])) ||
						       (!StringUtils.isEmpty(rowData) && NumberUtils.isDigits(arr[0]));
			if (tmpBool) {
				if (!NumberUtils.isDigits(arr[0])) {
					//在段标题或表头行前插入空行作为分段
					fileContentList.add("");
				}

				fileContentList.add(rowData);
			}
		}
		this.debug("method:[{}] complete", "iteratorToAddFileContent");
	}
	
	/**
	 * Copies the pick row's position, feeder description and package type onto the point; the
	 * point's material and coordinates are left as they are.
	 */
	private void syncDs(final DsLocDto dsLocDto, final DsMtrlDto dsMtrlDto) {
		dsLocDto.setPosCode(dsMtrlDto.getPosCode());
		dsLocDto.setFedDesc(dsMtrlDto.getFedDesc());
		dsLocDto.setPosType(dsMtrlDto.getPosType());
	}
	
	/**
	 * Returns the is_pos_fillzero flag or an empty string; only Y, in any case, turns on zero
	 * filling.
	 */
	private String getProPrmIsPosFillZero() {
		final DataRow proPrmRow = this.getProPrm();
		return (proPrmRow.existsAndNotEmpty("is_pos_fillzero"))?proPrmRow.getString("is_pos_fillzero"):"";
	}

	private String getProPrmModel() {
		final DataRow proPrmRow = this.getProPrm();
		return (proPrmRow.existsAndNotEmpty("smt_model_pro"))?proPrmRow.getString("smt_model_pro"):"";
	}
	
	/**
	 * Adds SMT0854 when the line device table has no device with pro_ana_id SPRO003. Adds SMT0855
	 * when such devices exist but none has the current dev_code. A null table skips the check.
	 */
	private void proDevCodeIsOk(final List<DataRow> errorMsgList) {
		final DataRow currentDsDevRow = this.getCurrentPlDevRow();
		//当前设备编码
		final String devCode = currentDsDevRow.getString("dev_code");
		//机种
		final String dmdCode = currentDsDevRow.getString("dmd_code");
		final DataTable dsDevRowList = this.getPlDevTable();
		if (null == dsDevRowList) {
			return;
		}
		
		final List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003"))
															 .collect(Collectors.toList());
		if (null != dsDevList && dsDevList.size() > 0) {
			boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));
			if (!anyMatch) {
				final String errMsg = this.messageHelper.getAsFormat("smt.msg.0855", new Object[] { devCode });
				final DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0855");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
		} else {
			final String spro003Name = this.messageHelper.get("pro_ana_id.SPRO003");
			final String errMsg = this.messageHelper.getAsFormat("smt.msg.0854", new Object[] { devCode, dmdCode, spro003Name });
			final DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
	}

	/**
	 * Reads the nested pro_prm row from the current line device; the getters above call
	 * existsAndNotEmpty on it directly.
	 */
	private DataRow getProPrm() {
		DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrmRow;
	}
	
	private String getEncodeCode() {
		final DataRow proPrm = this.getProPrm();
		return (proPrm.existsAndNotEmpty("encode_code"))?proPrm.getString("encode_code"):"";
	}
	
	/**
	 * Checks the debug level before forwarding, so disabled logging skips the call.
	 */
	private void debug(final String format, final Object... params) {
		if (logger.isDebugEnabled()) {
			logger.debug(format, params);
		}
	}
	
}
