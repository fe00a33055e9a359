/*
 * Parses a text program file from a JUKI mounter and turns it into one result row per placement
 * point, with feeder position, sub-code, skip flag and X/Y/angle coordinates. parseAtt first
 * checks that the current production model is in the planned model list, and returns only errors
 * if it is not. It then reads the file bytes, keeps only section titles, column headers and
 * numbered data rows, reads the circuit count, and parses two sections. The placement section
 * yields location DTOs and the pick section yields feeder DTOs. iteratorMtrlCnMap then copies
 * feeder data onto locations with the same material code, and iteratorDsLocDtoList builds the
 * output rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.juki350;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
import java.nio.charset.StandardCharsets;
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
 * 程序文件解析类型(Juki:JuKi350)
 *
 */
public class JukiDoJuki350Analysis extends AbstractPgmAnalysis {
	/**
	 * Formats the SMT0854 and SMT0855 messages that proDevCodeIsOk adds to the error list.
	 */
	private MessageHelper messageHelper;
	private Logger logger = LoggerFactory.getLogger(JukiDoJuki350Analysis.class);

	public JukiDoJuki350Analysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();
		String encodeCode = getEncodeCode();
		// When the process parameters give no encode_code, the file bytes are decoded as UTF-16.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_16;
		List<DataRow> errorMsgList = new ArrayList<DataRow>();
		List<DataRow> resultFormList = new ArrayList<DataRow>();
		// 电路数
		int jbCnt = 0;
		// 当前正在生产的机种信息
		getCurrentPlDevRow();
		// 待生产机种信息
		getPlDevTable();
		// 判断当前机种代码是否在待生产机种中
		proDevCodeIsOk(errorMsgList);
		// A model mismatch stops parsing before the attachment bytes are read, so the result then
		// holds errors and no rows.
		if (null != errorMsgList && errorMsgList.size() > 0) {
			// 机种编码不一致
			result.addErrorList(errorMsgList);
			return result;
		}
		// 当前要进行解析的文件内容数据
		List<String> lst;
		try {
			// A read or decode failure is rethrown as a BusinessException that keeps the original
			// message and cause.
			lst = (List) TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		// 机种的物料配置信息列表
		List<DsMtrlDto> dsMtrlDtoList = new ArrayList<>();
		// 机种的元件位置配置信息列表(可以理解为元件拼板坐标信息表)
		List<DsLocDto> dsLocDtoList = new ArrayList<>();
		List<String> fileContentList = new ArrayList<>();

		// 添加解析的关键内容信息数据
		iteratorToAddFileContent(fileContentList, lst);

		// 防止边界的数据解析溢出,添加一些空文本数据
		for (int k = 0; k <= 3; k++) {
			// Four trailing blank lines make sure each data loop meets an empty line and stops
			// before the end of the list.
			fileContentList.add("");
		}
		// cnts includes the four padding lines, and the section parsers use it as their bounds
		// check.
		int cnts = fileContentList.size();
		// 匹配电路数
		int lstIdx = findDlpzInFileContent(fileContentList);
		if (lstIdx > -1) {
			String rowData = fileContentList.get(lstIdx);
			// For example, a kept line "电路数 4" becomes "4" once the label is removed and the text
			// trimmed, so jbCnt is 4. Text that is not an integer leaves jbCnt at 0, which the
			// next step raises to 1.
			rowData = StringUtils.replace(rowData, "电路数", "").trim();
			if (CoreUtils.isInteger(rowData)) {
				jbCnt = Integer.valueOf(rowData);
			}
		}
		// 进行电路数检验，为零时给定一个初始值
		if (jbCnt == 0) {
			jbCnt = 1;
		}
		// 单独解析机种的物料坐标点位数据信息
		lstIdx = findTpsjOrPlacementInFileContent(fileContentList);
		if (lstIdx > -1) {
			// Each placement row is added jbCnt times, so each circuit gets its own location
			// entries.
			doWithFileContentToAddDsLocDto(lstIdx, jbCnt, cnts, dsLocDtoList, fileContentList);
		}
		// 抓取供应装置
		lstIdx = findXqsjOrPickDataInFileContent(fileContentList);
		if (lstIdx > -1) {
			// Feeder rows are parsed on their own, and they meet the locations only through their
			// material code.
			doWithFileContentToAddDsMtrlDto(lstIdx, cnts, dsMtrlDtoList, fileContentList);
		}

		// key=mtrl_code(物料代码),cn为物料代码对应的总数量信息
		Map<String, Long> mtrlCnMap = dsMtrlDtoList.stream()
				.collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode, Collectors.counting()));
		// Counts per material code. For example, two pick rows and five placement entries for one
		// code give 2 and 5, and these counts drive the split in iteratorMtrlCnMap.
		Map<String, Long> locCnMap = dsLocDtoList.stream()
				.collect(Collectors.groupingBy(DsLocDto::getMtrlCode, Collectors.counting()));
		// 对物料信息和机种坐标位置信息的Map执行匹配处理操作(处理物料位置信息匹配操作等信息)
		iteratorMtrlCnMap(dsMtrlDtoList, dsLocDtoList, locCnMap, mtrlCnMap);
		// 对所有的最终生成的解析结果数据进行遍历并处理保存
		iteratorDsLocDtoList(dsLocDtoList, resultFormList);
		// 设置错误信息结果
		result.addErrorList(errorMsgList);
		// 设置解析结果
		result.addResultList(resultFormList);
		return result;
	}

	/**
	 * Filters the raw lines down to what the section parsers need. A blank line is written before
	 * every kept line whose first token is not all digits, so after a section title the layout is
	 * title, blank, column header, then data rows. The next title or header brings its own blank
	 * line, and that blank line ends the data block.
	 */
	private void iteratorToAddFileContent(List<String> fileContentList, List<String> lines) {
		this.debug("method:[{}] begin", "iteratorToAddFileContent");
		List<String> tmpList = Arrays.asList("[电路配置]", "[贴片数据:输入顺序]", "< 吸取数据:个别输入顺 >", "< 吸取数据:输入顺序 >", "< Placement data/input seq.>",
				"< Pick data/input seq. >", "< 优化供应数 >");
		List<String> tmpList2 = Arrays.asList("编号", "No.", "电路数");
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			this.debug("rowIndex:[{}],rowData:[{}]", i, rowData);
			String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
			// A line is kept if it exactly matches a known title, or if its first token is a
			// header label, a digit string, 电路位置 or 电路数. Any other line, including an empty one,
			// is dropped.
			boolean tmpBool = tmpList.contains(rowData)
					|| (!StringUtils.isEmpty(rowData) && tmpList2.contains(arr[0]))
					|| (!StringUtils.isEmpty(rowData) && (NumberUtils.isDigits(arr[0])
							|| StringUtils.equals(arr[0], "电路位置") || StringUtils.equals(arr[0], "电路数")));
			if (tmpBool) {
				// Numeric data rows get no blank line before them, so consecutive data rows stay
				// together.
				if (!NumberUtils.isDigits(arr[0])) {
					fileContentList.add("");
				}
				fileContentList.add(rowData);
			}
		}
		this.debug("method:[{}] complete", "iteratorToAddFileContent");
	}

	/**
	 * Returns the index of the first line containing 电路数 (case-insensitive), or -1 if there is
	 * none.
	 */
	private int findDlpzInFileContent(List<String> fileContentList) {
		this.debug("method:[{}] begin", "findDlpzInFileContent");
		int lstIdx = -1;
		for (int i = 0; i < fileContentList.size(); i++) {
			String rowData = fileContentList.get(i);
			this.debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			if (StringUtils.containsIgnoreCase(rowData, "电路数")) {
				lstIdx = i;
				break;
			}
		}
		this.debug("method:[{}] complete", "findDlpzInFileContent");
		return lstIdx;
	}

	/**
	 * Returns the index of the first line that exactly equals a Chinese or English
	 * placement-section title, or -1.
	 */
	private int findTpsjOrPlacementInFileContent(List<String> fileContentList) {
		this.debug("method:[{}] begin", "findTpsjOrPlacementInFileContent");
		int lstIdx = -1;
		List<String> tmpList = Arrays.asList("[贴片数据:输入顺序]", "< Placement data/input seq.>");
		for (int i = 0; i < fileContentList.size(); i++) {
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
	 * @param lstIdx         数据文件内容行索引
	 * @param jbCnt          电路数
	 * @param cnts           数据文件内容总行数(含末尾补充的4个空行)
	 * @param dsLocDtoList   坐标点位解析结果集合
	 * @param fileContentList 要进行解析的数据文件内容
	 */
	private void doWithFileContentToAddDsLocDto(int lstIdx, int jbCnt, int cnts, List<DsLocDto> dsLocDtoList,
			List<String> fileContentList) {
		this.debug("method:[{}] begin", "doWithFileContentToAddDsLocDto");
		// 向下偏移两行,跳过标题行及其后的空行,定位到列头行
		lstIdx += 2;
		// 当前已处于最后一行，直接返回,无需再进行解析处理
		if (lstIdx >= cnts - 1) {
			// A title with no room for a header row below it produces no locations.
			return;
		}
		String rowData = fileContentList.get(lstIdx);
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
		// 贴片ID
		int locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "贴片ID");
		// X
		int xIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "X");
		// Y
		int yIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Y");
		// 角度
		int rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "角度");
		// 元件名
		int mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名");
		// 跳过
		int skipIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "跳过");
		// 行数据内容的列头信息与简体中文的UI列头不一致,尝试使用外文提示进行读取
		if (locIdx == -1) {
			// When a Chinese header is not found, the English labels are tried for ID, angle and
			// material. X and Y keep the same labels in both languages.
			locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "CompID");
		}
		if (rIdx == -1) {
			rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Angle");
		}
		if (mtrlIdx == -1) {
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
		}
		// 向下偏移一行,跳过列头标题数据
		lstIdx++;

		// 找出最大匹配位置
		int max = IntStream.of(locIdx, xIdx, yIdx, rIdx, mtrlIdx).max().getAsInt();

		// 必须保证要提取的数据全部存在时才进行接下来的数据对象封装创建操作
		if (!(locIdx > -1 && xIdx > -1 && yIdx > -1 && rIdx > -1 && mtrlIdx > -1)) {
			// If any of the five required columns is missing, the section is skipped entirely. The
			// skip column is optional.
			this.debug("method:[{}] complete", "doWithFileContentToAddDsLocDto");
			return;
		}

		// 在数据列头行之后的数据都是各种物料的点位解析坐标信息
		for (int i = lstIdx; i < fileContentList.size(); i++) {
			String lstValue = StringUtils.trimToEmpty(fileContentList.get(i));
			this.debug("rowIdx:[{}],rowData:[{}]", i, lstValue);

			// 出现空行，则接下来的是另外的文本信息内容，直接中断跳出
			if (StringUtils.isEmpty(lstValue)) {
				// A blank line marks the next section or header, as set up by
				// iteratorToAddFileContent, so parsing stops there.
				break;
			}

			String[] lstValueArr = JukiCommonMethod.splitWithTabOrSpace(lstValue);

			// 能保证列长度足够才能保证抓取的数据精度
			if (lstValueArr.length <= max || StringUtils.equalsIgnoreCase(lstValueArr[locIdx], "#")) {
				// A row is skipped when it has too few tokens to index the furthest required
				// column. Rows whose ID cell is "#" are skipped as well.
				continue;
			}

			// 有几个电路数创建多少个引用对象,值有可能一样的(一般不会这样)也是当做多个创建
			for (int x = 0; x < jbCnt; x++) {
				// 拼板坐标点位解析结果
				DsLocDto dsLocDto = new DsLocDto();
				// Coordinates that fail to parse default to zero through strToBigDecimal's
				// fallback argument.
				dsLocDto.setMtrlCode(lstValueArr[mtrlIdx]);
				dsLocDto.setPointLoc(lstValueArr[locIdx]);
				dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[xIdx], BigDecimal.ZERO));
				dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[yIdx], BigDecimal.ZERO));
				dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[rIdx], BigDecimal.ZERO));
				// The row is marked skipped ("y") only when the skip column exists, is present in
				// this row, and holds 是. Otherwise the entry gets "n".
				if (skipIdx > -1 && lstValueArr.length > skipIdx
						&& StringUtils.equalsIgnoreCase(lstValueArr[skipIdx], "是")) {
					dsLocDto.setIsSkip("y");
				} else {
					dsLocDto.setIsSkip("n");
				}

				dsLocDtoList.add(dsLocDto);
			}
		}
		this.debug("method:[{}] complete", "doWithFileContentToAddDsLocDto");
	}

	private int findXqsjOrPickDataInFileContent(List<String> fileContentList) {
		this.debug("method:[{}] begin", "findXqsjOrPickDataInFileContent");
		List<String> tmpList = Arrays.asList("< 吸取数据:个别输入顺 >", "< 吸取数据:输入顺序 >", "< Pick data/input seq. >");
		int lstIdx = -1;
		for (int i = 0; i < fileContentList.size(); i++) {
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
	 * @param lstIdx  供应装置数据解析行索引
	 * @param cnts           数据文件内容总行数(含末尾补充的4个空行)
	 * @param dsMtrlDtoList 总的供应装置解析结果集合
	 * @param fileContentList 当前要进行解析的数据文件内容
	 */
	private void doWithFileContentToAddDsMtrlDto(int lstIdx, int cnts, List<DsMtrlDto> dsMtrlDtoList,
			List<String> fileContentList) {
		this.debug("method:[{}] begin", "doWithFileContentToAddDsMtrlDto");
		// 向下偏移两行,跳过标题行及其后的空行,定位到数据列抬头
		lstIdx += 2;
		// 当前已经处于整个数据区域的最后位置,直接返回跳过
		if (lstIdx >= cnts - 1) {
			// Returns early when there is no line left for a column header, or when the feeder or
			// material column is missing. In both cases no feeder entries are added.
			return;
		}
		String tmp = StringUtils.trimToEmpty(fileContentList.get(lstIdx));
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(tmp);
		int posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供应设备");
		// 数据列抬头不一样,尝试用外文匹配
		if (posIdx == -1) {
			// The feeder column can be labeled 供应设备, Pack or 供给装置, and the material column 元件名,
			// Component or 元件名称. The first label found wins.
			posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Pack");
		}
		if (posIdx == -1) {
			posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供给装置");
		}
		int mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名");
		if (mtrlIdx == -1) {
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Component");
		}
		if (mtrlIdx == -1) {
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
		}
		// 包装形式列
		int posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装形式");
		if (posTypeIdx == -1) {
			posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装");
		}
		// 向下偏移一行,继续下面步骤
		lstIdx++;

		// 只要有一个为-1,后面就无法解析数据,直接中断不执行后面的操作
		if (!(posIdx > -1 && mtrlIdx > -1)) {
			//无必须解析匹配的数据
			return;
		}

		// 获取Juki-Smt机种子类型
		String model = getProPrmSmtModelPro();
		getProPrmIsPosFillZero();

		// 找出最大匹配位置
		int max = IntStream.of(posIdx, mtrlIdx).max().getAsInt();

		for (int i = lstIdx; i < fileContentList.size(); i++) {
			String lstValue = fileContentList.get(i);
			this.debug("rowIdx:[{}],lstValue:[{}]", i, lstValue);
			// 空白行时,表示不包含接下来的其它数据了,直接跳出结束循环
			if (StringUtils.isEmpty(lstValue)) {
				break;
			}
			// Rewrites a feeder code such as "F- 3" to "F-03" before the row is split into tokens.
			lstValue = StringUtils.replaceOnce(lstValue, "F- ", "F-0");
			arr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
			// 馈料器描述
			String aFedDesc = "";
			// 包装形式
			Integer aPosType = null;
			String aPosCode = "";//arr[posIdx] 供给装置
			if (arr.length > max) {
				// 供应装置
				aPosCode = arr[posIdx];
				// Only the RS1 and KE_3010 sub-models fill the feeder description and the
				// packaging type. For example, the two tokens after the feeder code are joined
				// into fedDesc, and packaging containing 带状 sets posType 1. For other sub-models
				// fedDesc stays "" and posType stays null.
				if (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_RS1.getSmtModelPro())
						|| StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_KE_3010.getSmtModelPro())) {
					// 馈料器信息不为空内容
					if (arr.length > posIdx + 2) {
						aFedDesc = (arr[posIdx + 1] + arr[posIdx + 2]);
					}
					// 包装形式
					if (posTypeIdx > -1 && arr.length > posTypeIdx
							&& StringUtils.containsIgnoreCase(arr[posTypeIdx], "带状")) {
						aPosType = 1;
					}
				}

				// 本次存在的物料特殊处理,因Mts-1,Mts-2与供应代码在不同的两个列中,需要加上两列的数据作为关联的供应代码
				String aPosCodeLeft4 = StringUtils.leftPad(aPosCode, 4);
				// A feeder cell that is exactly "MTS-" has the next token appended, for example
				// "MTS-" plus "1" gives "MTS-1".
				if (aPosCode.length() == 4 && StringUtils.equalsIgnoreCase(aPosCodeLeft4, "MTS-")) {
					aPosCode = aPosCode + arr[posIdx + 1];
				}

				DsMtrlDto dsMtrlDto = new DsMtrlDto();
				dsMtrlDto.setMtrlCode(arr[mtrlIdx]);
				dsMtrlDto.setPosCode(aPosCode);
				dsMtrlDto.setFedDesc(aFedDesc);
				dsMtrlDto.setPosType(aPosType);
				dsMtrlDtoList.add(dsMtrlDto);
			}
		}
		this.debug("method:[{}] complete", "doWithFileContentToAddDsMtrlDto");
	}

	/**
	 * Copies feeder data onto locations per material code. k is the location count divided by the
	 * feeder count, rounded down and raised to at least 1. Feeder j is given the next k locations
	 * in order. Both indexes stop at their last element, and any location still untouched gets the
	 * last feeder used. For example, 5 locations and 2 feeders give k=2: feeder 0 gets locations 0
	 * and 1, feeder 1 gets locations 2 and 3, and location 4 also takes feeder 1.
	 */
	private void iteratorMtrlCnMap(List<DsMtrlDto> dsMtrlDtoList, List<DsLocDto> dsLocDtoList,
			Map<String, Long> locCnMap, Map<String, Long> mtrlCnMap) {
		this.debug("method:[{}] begin", "iteratorMtrlCnMap");
		for (Map.Entry<String, Long> entry : mtrlCnMap.entrySet()) {
			String aMtrlCode = entry.getKey();
			// 对应物料代码数量
			BigDecimal aMtrlCnDecimal = new BigDecimal(entry.getValue().toString());

			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.stream()
					.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.stream()
					.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());

			// 不为空进行匹配MAP赋值
			if (!(null == subDsMtrlDtoList || subDsMtrlDtoList.size() <= 0 || null == subDsLocDtoList
					|| subDsLocDtoList.size() <= 0)) {

				// locCnMap holds every material code found in dsLocDtoList, so its count is used
				// here. The list size is only the fallback.
				BigDecimal aPosCnDecimal = new BigDecimal(locCnMap.getOrDefault(aMtrlCode, (long) subDsLocDtoList.size()).toString());

				BigDecimal kDecimal = NumberUtils.divide(aPosCnDecimal, aMtrlCnDecimal, 0, RoundingMode.DOWN);
				// 每个物料至少分配一个坐标位置
				if (kDecimal.compareTo(BigDecimal.ZERO) == 0) {
					// When there are more feeders than locations, for example 3 feeders and 1
					// location, k is 1. The clamped index then lets each feeder in turn overwrite
					// location 0, and the last feeder remains.
					kDecimal = BigDecimal.ONE;
				}

				int aMtrlCn = aMtrlCnDecimal.intValue();
				int k = kDecimal.intValue();

				DsMtrlDto subDsMtrlDto = null;
				int outterTmp = 0;
				int innerTmp = 0;
				for (int j = 0; j <= aMtrlCn - 1; j++) {
					// Clamping stops an index out of range when the feeder list is shorter than
					// the loop count.
					if (outterTmp > subDsMtrlDtoList.size() - 1) {
						outterTmp = subDsMtrlDtoList.size() - 1;
					}

					subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);
					for (int h = 0; h <= k - 1; h++) {
						if (innerTmp > subDsLocDtoList.size() - 1) {
							innerTmp = subDsLocDtoList.size() - 1;
						}
						DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);
						syncDs(subDsLocDto, subDsMtrlDto);
						subDsLocDto.setHasChange(true);
						innerTmp++;
					}
					outterTmp++;
				}

				// The last feeder assigned is copied into a final variable so the lambda can use
				// it for locations the loop did not reach.
				DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
				List<DsLocDto> tmpList = subDsLocDtoList.stream().filter(x -> !x.getHasChange())
						.collect(Collectors.toList());
				tmpList.forEach(x -> syncDs(x, subDsMtrlDtoFinal));
			}
		}
		this.debug("method:[{}] complete", "iteratorMtrlCnMap");
	}

	/**
	 * Builds one output row per location that has a non-empty feeder code. Locations whose
	 * material never appeared in the pick section skip this step if their pos code is empty.
	 */
	private void iteratorDsLocDtoList(List<DsLocDto> dsLocDtoList, List<DataRow> resultFormList) {
		this.debug("method:[{}] begin", "iteratorDsLocDtoList");
		getProPrmRow();
		String model = getProPrmSmtModelPro();

		String devCode = this.getCurrentPlDevRow().getString("dev_code");

		for (DsLocDto dsLocDto : dsLocDtoList) {
			String aMtrlCode = dsLocDto.getMtrlCode();

			String aPosCode = dsLocDto.getPosCode();
			if (StringUtils.isEmpty(aPosCode)) {
				continue;
			}
			// Because the first-letter checks run last, they decide the result. A code starting
			// with F gives sub_code "1", one starting with R gives "2", and any other code keeps
			// the default "2". For example, "RR05" gives "2".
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
			// 对于J-M10机种子类型,需要左半物料代码需要截取出来
			if (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_JM10.getSmtModelPro())) {
				// For the J-M10 sub-model, a material code is cut before the first backslash, or
				// if there is none, before the first slash. For example, "ABC/123" becomes "ABC".
				// A code with neither is left unchanged.
				String containStr = null;
				if (StringUtils.contains(aMtrlCode, "\\")) {
					containStr = "\\";
				} else if (StringUtils.contains(aMtrlCode, "/")) {
					containStr = "/";
				}
				// 为空说明不属于这种类型,无需处理
				if (!StringUtils.isEmpty(containStr)) {
					aMtrlCode = StringUtils.substringBefore(aMtrlCode, containStr);
				}
			}
			DataRow resultForm = DataRowImpl.create();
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
			if (!StringUtils.isEmpty(dsLocDto.getPosType() + "")) {
				resultForm.setObject("pos_type", dsLocDto.getPosType());
			}
			resultForm.setObject("verb_code", "1");
			// dosage is 1 when the location has a non-empty placement ID, and 0 otherwise.
			resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
			resultFormList.add(resultForm);
		}
		this.debug("method:[{}] complete", "iteratorDsLocDtoList");
	}

	/**
	 * Adds at most one error row. If the planned-model table is null, nothing is checked.
	 */
	private void proDevCodeIsOk(List<DataRow> errorMsgList) {
		// 当前正在生产的机种信息
		DataRow currentDsDevrow = this.getCurrentPlDevRow();
		String devCode = currentDsDevrow.getString("dev_code");
		String dmdCode = currentDsDevrow.getString("dmd_code");
		// 待生产机种信息
		DataTable dsDevRowList = this.getPlDevTable();
		if (null == dsDevRowList) {
			return;
		}
		// Only planned models whose pro_ana_id is SPRO003 are considered.
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003"))
				.collect(Collectors.toList());
		if (null == dsDevList || dsDevList.size() <= 0) {
			// If no planned model uses this analysis type, SMT0854 is reported with the device
			// code, the dmd code and the name of the analysis type. The device-code check is then
			// skipped.
			String proAnaIdName = messageHelper.get("pro_ana_id.SPRO003");
			String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, proAnaIdName});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			// 无匹配的机种数据,中断执行判断,不要进行其它匹配判断
			return;
		}
		// 机种不匹配
		boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));
		if (!anyMatch) {
			// If planned models exist but none has the current dev_code (compared
			// case-insensitively), SMT0855 is reported.
			String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0855");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			return;
		}
	}

	/**
	 * Overwrites the location's feeder code, description and packaging type with the feeder's
	 * values. Coordinates and material code are not touched.
	 */
	private void syncDs(DsLocDto dsLocDto, DsMtrlDto dsMtrlDto) {
		dsLocDto.setPosCode(dsMtrlDto.getPosCode());
		dsLocDto.setFedDesc(dsMtrlDto.getFedDesc());
		dsLocDto.setPosType(dsMtrlDto.getPosType());
	}

	/**
	 * Returns "" when smt_model_pro is absent or empty, so none of the sub-model comparisons
	 * match.
	 */
	private String getProPrmSmtModelPro() {
		DataRow proPrmRow = this.getProPrmRow();
		return proPrmRow.existsAndNotEmpty("smt_model_pro") ? proPrmRow.getString("smt_model_pro") : "";
	}

	private String getProPrmIsPosFillZero() {
		DataRow proPrmRow = this.getProPrmRow();
		return proPrmRow.existsAndNotEmpty("is_pos_fillzero") ? proPrmRow.getString("is_pos_fillzero") : "";
	}

	/**
	 * Reads the pro_prm object stored on the current production model row, which the callers treat
	 * as the process parameters.
	 */
	private DataRow getProPrmRow() {
		DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrmRow;
	}

	private DataRow getProPrm() {
		DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrmRow;
	}

	/**
	 * Returns "" when no encode_code is set, which leads parseAtt to use UTF-16.
	 */
	private String getEncodeCode() {
		DataRow proPrm = this.getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	/**
	 * Writes a log message only when the logger has debug enabled.
	 */
	private void debug(String format, Object... params) {
		if (this.logger.isDebugEnabled()) {
			this.logger.debug(format, params);
		}
	}
}
