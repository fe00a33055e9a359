/*
 * Turns a text program attachment into placement result rows, one per board position, each with
 * the device, material, slot code and sub_code, plus a list of error rows carrying msg_code and
 * msg. beforeParseAtt must run first, because parseAtt reads the joined_board value it stores on
 * the base row. parseAtt checks the current device, reads the lines in the configured charset and
 * sorts them into placement lines and pick lines. It then builds one DsLocDto per point and one
 * DsMtrlDto per feeder slot, and gives each point the slot code of a slot with the same material
 * and device letter. Finally it maps each device letter to a real device code through the
 * device_map parameter and builds the rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukinets;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParseAttContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.juki.JukiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no parse state in fields; each parseAtt call builds its own lists and maps, so the fields
 * hold only the shared helpers and the logger.
 */
public class JukiDoJaNetsAnalysis extends AbstractPgmAnalysis {

	/**
	 * Formats the localized text for every error row from an smt.msg key; the matching SMT code is
	 * stored beside it as msg_code.
	 */
	private MessageHelper messageHelper;

	/**
	 * Used only by beforeParseAtt to read the product's bs_mtrl_smt row.
	 */
	private CheckHelper checkHelper;

	private Logger logger = LoggerFactory.getLogger(JukiDoJaNetsAnalysis.class);

	/**
	 * Takes both helpers from the bean context once, so later calls don't look them up again.
	 */
	public JukiDoJaNetsAnalysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
		this.checkHelper = appBeanContext.getCheckHelper();
	}

	/**
	 * Looks up bs_mtrl_smt by org_code and the product code as mtrl_code to find how many boards
	 * are joined on one panel; always returns true.
	 */
	@Override
	protected boolean beforeParseAtt(final ParseAttContext parseAttContext) {
		final String orgCode = parseAttContext.getBaseDataRow().getString("org_code");
		final String prodCode = parseAttContext.getBaseDataRow().getString("prod_code");
		int joinedBoard = 1;

		// 联板数
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", prodCode);
		DataRow bsMtrlSmtRow = checkHelper.checkData("bs_mtrl_smt", p, 0L);
		// A missing row or an empty joined_board column keeps the default of 1.
		if (null != bsMtrlSmtRow && bsMtrlSmtRow.existsAndNotEmpty("joined_board")) {
			joinedBoard = bsMtrlSmtRow.getInt("joined_board");
		}
		// Always written, even when it is the default, because parseAtt reads it with getInt when
		// is_prod_joinqty is Y.
		parseAttContext.getBaseDataRow().setObject("joined_board", joinedBoard);
		return true;
	}

	/**
	 * Runs the steps in a fixed order: check the device, split the lines into sections, build the
	 * points, build the slots, check the pack types, give slot codes to the points, then build the
	 * rows. Each step fills lists that the next one reads.
	 */
	@Override
	protected ParserResult parseAtt(final DataRow attRow) {
		final ParserResult result = new ParserResult();

		// 001读取编码
		String encodeCode = getEncodeCode();
		Charset charset;
		// encode_code comes from the device's pro_prm; when it is empty, GBK is used, and an
		// unknown charset name makes Charset.forName throw.
		if (StringUtils.isNotEmpty(encodeCode)) {
			charset = Charset.forName(encodeCode);
		} else {
			charset = Charset.forName("GBK");
		}

		// 002 错误信息集合,results结果信息集合
		List<DataRow> errorMsgList = new ArrayList<>();
		List<DataRow> resultFormList = new ArrayList<>();

		// 000002验证proDevCode
		proDevCodeIsOk(errorMsgList);
		// A device error stops parsing before the attachment is read, so the result holds only
		// that error and no rows.
		if (null != errorMsgList && errorMsgList.size() > 0) {
			result.addErrorList(errorMsgList);
			return result;
		}

		// 1取att_data的text行数据
		List<String> lines = null;
		// Any read failure is rethrown as a BusinessException that keeps the original message and
		// cause.
		try {
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}

		// 3获取联板数
		Integer jbCnt = 0;

		// 5存储吸取数据
		List<DsMtrlDto> dsMtrlDtoList = new ArrayList<>();

		// 6存储坐标点数据
		List<DsLocDto> dsLocDtoList = new ArrayList<>();

		// 7存储坐标点数据文本行集合
		List<String> fileContentList = new ArrayList<>();
		// 8存储吸取数据文本行集合
		List<String> posContentList = new ArrayList<>();

		// 标记是否处于贴片数据段
		boolean flgAddLoc = false;

		// 标记是否处于吸取数据段
		boolean flgAddPos = false;

		boolean flgLoc = false;

		boolean flgPos = false;

		// 定义参数集合
		DataRow paramMap = DataRowImpl.create();
		paramMap.setObject("flg_add_loc", flgAddLoc);
		paramMap.setObject("flg_add_pos", flgAddPos);
		paramMap.setObject("flg_loc", flgLoc);
		paramMap.setObject("flg_pos", flgPos);

		// 按数据段收集文本行
		paramMap = iteratorToAddFileContentList(paramMap, fileContentList, posContentList, lines);

		// Only the two line lists matter to the later steps; the flags are read back from the map
		// but don't steer any later code.
		flgAddLoc = paramMap.getObject("flg_add_loc", Boolean.class);
		flgAddPos = paramMap.getObject("flg_add_pos", Boolean.class);
		flgLoc = paramMap.getObject("flg_loc", Boolean.class);
		flgPos = paramMap.getObject("flg_pos", Boolean.class);

		// 判断联板
		if (StringUtils.equalsIgnoreCase(getProPrmIsProdJoinqty(), "Y")) {
			// proJoinQty 取 联板数
			int joinedBoard = getBaseDataRow().getInt("joined_board");
			// With is_prod_joinqty set to Y, each point line is copied once per joined board;
			// otherwise jbCnt stays 0 here.
			jbCnt = joinedBoard;
		}

		Integer ckCntTemp = fileContentList.size();
		// Forces at least one copy per point line, both when joint quantity is off and when
		// joined_board holds 0.
		if (jbCnt == 0) {
			jbCnt = 1;
		}

		// 遍历fileContentList
		iteratorFileContentToAddDsLocDto(jbCnt, dsLocDtoList, fileContentList);

		// 定义参数集合
		String aDevCode = "";
		// 子网idx
		int posIdx = -1;
		// mtrlCode
		int mtrlIdx = -1;
		// posType1
		int posTypeIdx = -1;
		// 子网idx2
		int posIdx2 = -1;
		// mtrlCode2
		int mtrlIdx2 = -1;
		// posType2
		int posTypeIdx2 = -1;
		// 供应类型
		int feederTypeIdx = -1;
		// 供应位置
		int feederLocIdx = -1;
		// 通道
		int laneNoIdx = -1;
		// 定义参数集合
		DataRow paramMap2 = DataRowImpl.create();
		paramMap2.setObject("posIdx", posIdx);
		paramMap2.setObject("mtrlIdx", mtrlIdx);
		paramMap2.setObject("posTypeIdx", posTypeIdx);
		paramMap2.setObject("posIdx2", posIdx2);
		paramMap2.setObject("mtrlIdx2", mtrlIdx2);
		paramMap2.setObject("posTypeIdx2", posTypeIdx2);
		paramMap2.setObject("feederTypeIdx", feederTypeIdx);
		paramMap2.setObject("feederLocIdx", feederLocIdx);
		paramMap2.setObject("laneNoIdx", laneNoIdx);
		// All indexes start at -1, which tells the pick parser that it hasn't yet seen a column
		// header line and must treat the next data line as one.
		paramMap2 = iteratorPosContentToUpdateIdx(paramMap2, dsMtrlDtoList, posContentList);
		// 初始化mtrlCnMap
		Map<String, Long> mtrlCnMap = new HashMap<>(16);
		// 10初始化tmpMap
		Map<String, String> tmpMap = new HashMap<>(16);

		// 遍历dsMtrlDtoList
		iteratorDsMtrlDtoToAddOrUpdateTmpMap(mtrlCnMap, tmpMap, dsMtrlDtoList, errorMsgList);

		// 遍历mtrlCnMap
		iteratorMtrlCnMapToUpdateDsMtrlDto(dsMtrlDtoList, dsLocDtoList, mtrlCnMap);

		// tmpMap held material code to pack type up to here; it is reused as a cache from device
		// letter to real device code, so an old entry must not be read back as a device code.
		tmpMap.clear();

		// 遍历dsLocDtoList,新建结果结构体,增加到resultFormList集合
		iteratorDsLocDtoToAddResultForm(aDevCode, tmpMap, dsLocDtoList, errorMsgList, resultFormList);

		// Error rows and result rows are returned together, so one bad point does not stop the
		// rest from being reported.
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);

		// 返回results结果对象
		return result;
	}

	/**
	 * 遍历lines,按数据段收集坐标点与吸取数据文本行
	 *
	 * @param paramMap
	 * @param fileContentList
	 * @param posContentList
	 * @param lines
	 * @return
	 */
	private DataRow iteratorToAddFileContentList(final DataRow paramMap, final List<String> fileContentList,
			final List<String> posContentList, final List<String> lines) {
		// Works as a small state machine over the trimmed lines. A section header picks either the
		// placement list or the pick list, and the column header that follows starts collection.
		// The "[#" device markers are kept so that later steps know which device letter each
		// following line belongs to.
		this.debug("method:[{}] begin", "iteratorToAddFileContentList");
		boolean flgAddLoc = paramMap.getObject("flg_add_loc", Boolean.class);
		boolean flgLoc = paramMap.getObject("flg_loc", Boolean.class);
		boolean flgPos = paramMap.getObject("flg_pos", Boolean.class);
		boolean flgAddPos = paramMap.getObject("flg_add_pos", Boolean.class);
		for (int i = 0; i < lines.size(); i++) {
			// Empty lines and lines containing "优化顺" are dropped before any section or header
			// test.
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			this.debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			// 空行跳过
			if ((!StringUtils.isEmpty(rowData)) && (!StringUtils.containsIgnoreCase(rowData, "优化顺"))) {
				// 适配吸取数据开头行
				String rowDataFinal = rowData;
				boolean anyMatch = (Stream.of(new String[] { "< 吸取数据 >", "< Pick data/input seq. >" }))
						.anyMatch(x -> StringUtils.containsIgnoreCase(rowDataFinal, x));
				// Entering the pick section turns off placement collection, and nothing is
				// collected again until a column header line appears in this section.
				if (anyMatch) {
					flgAddLoc = false;
					flgLoc = false;
					flgPos = false;
					flgAddPos = true;

					paramMap.setObject("flg_add_loc", flgAddLoc);
					paramMap.setObject("flg_loc", flgLoc);
					paramMap.setObject("flg_pos", flgPos);
					paramMap.setObject("flg_add_pos", flgAddPos);
					continue;
				}

				// 适配坐标点开头行
				anyMatch = Stream.of(new String[] { "< 贴片数据 >", "< Placement data/input seq.>" })
						.anyMatch(x -> StringUtils.containsIgnoreCase(rowDataFinal, x));
				// Entering the placement section works the same way, turning off pick collection
				// until its own column header line arrives.
				if (anyMatch) {
					flgAddPos = false;
					flgLoc = false;
					flgPos = false;
					flgAddLoc = true;

					paramMap.setObject("flg_add_pos", flgAddPos);
					paramMap.setObject("flg_loc", flgLoc);
					paramMap.setObject("flg_pos", flgPos);
					paramMap.setObject("flg_add_loc", flgAddLoc);
					continue;
				}

				// [#行只保留连续出现的最后一行
				if (StringUtils.containsIgnoreCase(rowData, "[#")) {
					// A run of consecutive markers keeps only its last line: with "[#A" then
					// "[#B", the list ends up holding only "[#B". Markers seen outside either
					// section are dropped.
					if (flgAddLoc) {
						if ((fileContentList.size() > 0) && (StringUtils
								.containsIgnoreCase(fileContentList.get(fileContentList.size() - 1), "[#"))) {
							fileContentList.remove(fileContentList.size() - 1);
							fileContentList.add(rowData);
						} else {
							fileContentList.add(rowData);
						}
					} else if (flgAddPos) {
						if ((posContentList.size() > 0) && (StringUtils
								.containsIgnoreCase(posContentList.get(posContentList.size() - 1), "[#"))) {
							posContentList.remove(posContentList.size() - 1);
							posContentList.add(rowData);
						} else {
							posContentList.add(rowData);
						}
					}
					// A marker line is never collected as data, even after collection has started.
					continue;
				}
				// 抬头行: 统一列名并开始收集
				anyMatch = Stream.of(new String[] { "编号", "No.", "孔号" })
						.anyMatch(x -> StringUtils.containsIgnoreCase(rowDataFinal, x));
				if (anyMatch) {
					// These renames let the pick parser look up "No." and "FeederType" whatever
					// language the file uses; the header line itself is then collected by the
					// checks below.
					rowData = StringUtils.replace(rowData, "编号", "No.");
					rowData = StringUtils.replace(rowData, "供应装置", "FeederType");
					// A header line seen before either section header starts no collection,
					// because neither flag is set.
					if (flgAddLoc) {
						flgLoc = true;
						flgPos = false;

						paramMap.setObject("flg_loc", flgLoc);
						paramMap.setObject("flg_pos", flgPos);
					} else if (flgAddPos) {
						flgLoc = false;
						flgPos = true;

						paramMap.setObject("flg_loc", flgLoc);
						paramMap.setObject("flg_pos", flgPos);
					}
				}

				// At most one of the two flags is set at a time, so each line goes to a single
				// list.
				if (flgLoc) {
					fileContentList.add(rowData);
				}
				if (flgPos) {
					posContentList.add(rowData);
				}
			}
		}
		this.debug("method:[{}] complete", "iteratorToAddFileContentList");
		return paramMap;
	}

	/**
	 * 遍历fileContentList,生成坐标点数据
	 *
	 * @param jbCnt
	 * @param dsLocDtoList
	 * @param fileContentList
	 */
	private void iteratorFileContentToAddDsLocDto(final int jbCnt, final List<DsLocDto> dsLocDtoList, final List<String> fileContentList) {
		// Reads placement lines into DsLocDto objects. The first non-marker line that yields a
		// point ID column sets all the column indexes; every later line whose first field is a
		// positive integer becomes one point per joined board, tagged with the device letter of
		// the last marker above it.
		this.debug("method:[{}] begin", "iteratorFileContentToAddDsLocDto");
		// 贴片ID
		int locIdx = -1;
		// X
		int xIdx = -1;
		// Y
		int yIdx = -1;
		// r角度
		int rIdx = -1;
		// Compo
		int mtrlIdx = -1;
		// Skip
		int skipIdx = -1;
		// 定义DevCode;
		String aDevCode = null;
		// 遍历fileContentList
		for (int i = 0; i < fileContentList.size(); i++) {
			String fileValue = StringUtils.trimToEmpty(fileContentList.get(i));
			this.debug("rowIdx:[{}],fileValue:[{}]", i, fileValue);
			// [#行记录设备代码
			if (StringUtils.containsIgnoreCase(fileValue, "[#")) {
				// The device letter is the first character after removing "[#": the marker "[#A
				// ..." gives "A".
				fileValue = StringUtils.remove(fileValue, "[#");
				aDevCode = StringUtils.left(fileValue, 1);
				continue;
			}
			// The -1 limit keeps trailing empty fields, so the column indexes stay valid for lines
			// that end in commas.
			String[] arr = fileValue.split(",", -1);
			// Until a point ID column is found, each line is taken as a header; for each column
			// the Chinese name is tried first and the English name second.
			if (locIdx == -1) {
				xIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "X");
				yIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Y");
				locIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "贴片ID");
				locIdx = locIdx == -1 ? SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "CompID") : locIdx;
				rIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "角度");
				rIdx = rIdx == -1 ? SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Angle") : rIdx;
				mtrlIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "元件名");
				mtrlIdx = mtrlIdx == -1 ? SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Compo") : mtrlIdx;

				skipIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Skip");
				skipIdx = skipIdx == -1 ? SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "跳过") : skipIdx;

			} else {
				// 第一个值为正整数的行为坐标点行,按联板数生成
				int arr0Int = 0;
				// Lines whose first field is not an integer, or is 0 or negative, are skipped as
				// non-point lines.
				if (CoreUtils.isInteger(arr[0])) {
					arr0Int = Integer.parseInt(arr[0]);
				}
				if (arr0Int > 0) {
					// Example: with jbCnt 2 and three point lines, six DsLocDto objects are added,
					// in pairs that are identical copies.
					for (int x = 0; x < jbCnt; x++) {
						DsLocDto dsLocDto = new DsLocDto();
						// mtrlCode
						dsLocDto.setMtrlCode(StringUtils.replace(StringUtils.trimToEmpty(arr[mtrlIdx]), "\"", ""));
						// posLoc
						dsLocDto.setPointLoc(StringUtils.replace(StringUtils.trimToEmpty(arr[locIdx]), "\"", ""));
						dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], BigDecimal.ZERO));
						dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], BigDecimal.ZERO));
						dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], BigDecimal.ZERO));
						// isSkip
						boolean tmpBool = (skipIdx > -1) && (StringUtils.equalsIgnoreCase(arr[skipIdx], "Yes")
								|| StringUtils.equalsIgnoreCase(arr[skipIdx], "是"));
						// The point is skipped only when a skip column exists and holds "Yes" or
						// "是" in any case; any other value, and a missing column, give "n".
						if (tmpBool) {
							dsLocDto.setIsSkip("y");
						} else {
							dsLocDto.setIsSkip("n");
						}
						// devCode
						dsLocDto.setDevCode(aDevCode);
						// posCode is still empty here; iteratorMtrlCnMapToUpdateDsMtrlDto fills it
						// in from the matching slot.
						dsLocDtoList.add(dsLocDto);
					}
				}
			}
		}
		this.debug("method:[{}] complete", "iteratorFileContentToAddDsLocDto");
	}

	/**
	 * 遍历posContentList,更新index
	 *
	 * @param paramMap2
	 * @param dsMtrlDtoList
	 * @param posContentList
	 * @return
	 */
	private DataRow iteratorPosContentToUpdateIdx(final DataRow paramMap2, final List<DsMtrlDto> dsMtrlDtoList, final List<String> posContentList) {
		// Reads pick lines into DsMtrlDto slots and returns the index map. A header line fixes the
		// column positions; after that, each data line gives either one or two slots (for a second
		// set of slot columns) or one slot whose code is built from the feeder type, the feeder
		// location and the lane number.
		this.debug("method:[{}] begin", "iteratorPosContentToUpdateIdx");
		// 子网idx
		int posIdx = paramMap2.getInt("posIdx");
		// mtrlCode
		int mtrlIdx = paramMap2.getInt("mtrlIdx");
		// posType1
		int posTypeIdx = paramMap2.getInt("posTypeIdx");
		// 子网idx2
		int posIdx2 = paramMap2.getInt("posIdx2");
		// mtrlCode2
		int mtrlIdx2 = paramMap2.getInt("mtrlIdx2");
		// posType2
		int posTypeIdx2 = paramMap2.getInt("posTypeIdx2");
		// 供应类型
		int feederTypeIdx = paramMap2.getInt("feederTypeIdx");
		// 供应位置
		int feederLocIdx = paramMap2.getInt("feederLocIdx");
		// 通道
		int laneNoIdx = paramMap2.getInt("laneNoIdx");

		String aDevCode = null;
		for (int i = 0; i < posContentList.size(); i++) {
			String posValue = StringUtils.trimToEmpty(posContentList.get(i));
			this.debug("rowIdx:[{}],posValue:[{}]", i, posValue);
			// [#行记录设备代码
			if (StringUtils.containsIgnoreCase(posValue, "[#")) {
				posValue = StringUtils.remove(posValue, "[#");
				aDevCode = StringUtils.left(posValue, 1);
				continue;
			}
			String[] arr = posValue.split(",", -1);
			// A line counts as the header while the slot number, pack and material indexes are all
			// still -1.
			if ((posIdx == -1) && (mtrlIdx == -1) && (posTypeIdx == -1)) {
				// "FeederType" works for Chinese files too, because the section parser renamed
				// "供应装置" to it.
				feederTypeIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "FeederType");
				feederLocIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "供应");
				laneNoIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "通道");
				// The slot number column is tried as "No.", then "Sply", then "孔号".
				posIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "No.");
				if (posIdx == -1) {
					posIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Sply");
					paramMap2.setObject("posIdx", posIdx);
				}
				if (posIdx == -1) {
					posIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "孔号");
					paramMap2.setObject("posIdx", posIdx);
				}

				posTypeIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "包装");
				if (posTypeIdx == -1) {
					posTypeIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Pack");
					paramMap2.setObject("posTypeIdx", posTypeIdx);
				}

				// 判断是否有双子网,存在双子网,初始化子网Idx2,posTypeIdx2,mtrlIdx2
				mtrlIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "元件名");
				paramMap2.setObject("mtrlIdx", mtrlIdx);
				if (mtrlIdx == -1) {
					mtrlIdx = SmtPgmAnalysisUtil.getColumnIndexReverse(arr, "Component");
					paramMap2.setObject("mtrlIdx", mtrlIdx);
				}

				// The second column set is looked for only when some header cell is exactly "孔号".
				List<String> tmp = Arrays.asList(arr);
				boolean anyMatch = tmp.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x, "孔号"));
				if (anyMatch) {
					for (int k = 0; k <= arr.length - 1; k++) {
						// 判断是否存在双子网
						if ((posIdx2 == -1) && (k > posIdx) && StringUtils.equalsIgnoreCase(arr[k], "孔号")) {
							// Each second index is the first exact header cell to the right of the
							// matching first index, so a header with only one slot column leaves
							// posIdx2 at -1.
							posIdx2 = k;
							// posIdx2初始化赋值
							paramMap2.setObject("posIdx2", posIdx2);
						}
						// 判断是否存在双子网-包装
						if ((posTypeIdx2 == -1) && (k > posTypeIdx) && StringUtils.equalsIgnoreCase(arr[k], "包装")) {
							posTypeIdx2 = k;
							// posTypeIdx2初始化赋值
							paramMap2.setObject("posTypeIdx2", posTypeIdx2);
						}
						// 判断是否存在双子网-元件名
						if ((mtrlIdx2 == -1) && (k > mtrlIdx) && StringUtils.equalsIgnoreCase(arr[k], "元件名")) {
							mtrlIdx2 = k;
							// mtrlIdx2初始化赋值
							paramMap2.setObject("mtrlIdx2", mtrlIdx2);
						}
					}
				}
			} else {
				// The feeder type field is read before the branch and copied into every slot made
				// from this line.
				String aFedDesc = arr[feederTypeIdx];
				// When any second-set column exists, every data line uses the two-slot path, and
				// the positive-integer check on the first field is not applied.
				if ((posIdx2 > -1) || (posTypeIdx2 > -1) || (mtrlIdx2 > -1)) {
					// 子网数据包括双子网
					if (arr.length > posTypeIdx2) {
						// Only lines long enough to reach the second pack column are used; within
						// such a line, each set with an empty slot cell gives no slot.
						if (!StringUtils.isEmpty(arr[posIdx])) {
							// 子网1数据赋值
							DsMtrlDto dsMtrlDto = new DsMtrlDto();
							dsMtrlDto.setFedDesc(aFedDesc);
							dsMtrlDto.setMtrlCode(StringUtils.replace(StringUtils.trimToEmpty(arr[mtrlIdx]), "\"", ""));
							// The slot code comes from JukiCommonMethod.getPosCode with the
							// fill-zero flag; pack "托盘" sets type 2, "带状" sets type 1, and any
							// other value leaves the type null.
							dsMtrlDto.setPosCode(JukiCommonMethod.getPosCode(getProPrmIsPosFillzero(), arr[posIdx]));
							dsMtrlDto.setDevCode(aDevCode);
							if (StringUtils.equalsIgnoreCase(arr[posTypeIdx], "托盘")) {
								dsMtrlDto.setPosType(2);
							} else if (StringUtils.equalsIgnoreCase(arr[posTypeIdx], "带状")) {
								dsMtrlDto.setPosType(1);
							} else {
								dsMtrlDto.setPosType(null);
							}
							dsMtrlDtoList.add(dsMtrlDto);
						}

						if (!StringUtils.isEmpty(arr[posIdx2])) {
							// 子网2数据赋值
							DsMtrlDto dsMtrlDto = new DsMtrlDto();
							dsMtrlDto.setFedDesc(aFedDesc);
							dsMtrlDto.setMtrlCode(StringUtils.replace(StringUtils.trimToEmpty(arr[mtrlIdx2]), "\"", ""));
							dsMtrlDto.setPosCode(JukiCommonMethod.getPosCode(getProPrmIsPosFillzero(), arr[posIdx2]));
							dsMtrlDto.setDevCode(aDevCode);
							if (StringUtils.equalsIgnoreCase(arr[posTypeIdx2], "托盘")) {
								dsMtrlDto.setPosType(2);
							} else if (StringUtils.equalsIgnoreCase(arr[posTypeIdx2], "带状")) {
								dsMtrlDto.setPosType(1);
							} else {
								dsMtrlDto.setPosType(null);
							}
							dsMtrlDtoList.add(dsMtrlDto);
						}
					}
				} else {
					int arr0Int = 0;
					if (CoreUtils.isInteger(arr[0])) {
						arr0Int = Integer.parseInt(arr[0]);
					}
					// In single-set files, only lines whose first field is a positive integer are
					// slot lines.
					if (arr0Int > 0) {
						// posCode
						String aPosCode = arr[posIdx];

						// 英文飞达字号取前缀赋值
						boolean anyMatch = (Stream.of(new String[] { "MTC", "MTS", "托盘架" }))
								.anyMatch(x -> StringUtils.equalsIgnoreCase(x, aFedDesc));
						// The prefix becomes the start of the slot code, and the slot code's first
						// letters later decide the sub_code.
						String aStr = null;
						Integer aPosType = null; // 子网类型
						// Tray slots need both the tray pack value and a feeder type of MTC, MTS
						// or "托盘架"; "托盘架" is replaced by the prefix "H". Any other combination is
						// built as a tape slot.
						if (StringUtils.equalsIgnoreCase(arr[posTypeIdx], "托盘") && anyMatch) {
							aStr = aFedDesc;
							if (StringUtils.equalsIgnoreCase(aStr, "托盘架")) {
								aStr = "H";
							}
							aPosType = 2;
							// Zero-fill keeps only the last two digits: prefix "MTC" with slot "3"
							// gives "MTC03", slot "123" gives "MTC23", and without the flag slot
							// "3" gives "MTC3".
							if (StringUtils.equalsIgnoreCase(getProPrmIsPosFillzero(), "Y")) {
								// 需要补齐2位
								aPosCode = aStr + StringUtils.right(StringUtils.leftPad(aPosCode, 2, '0'), 2);
							} else {
								aPosCode = aStr + aPosCode;
							}
						} else {
							// Without a feeder location column the prefix is empty, and the slot
							// code is just the zero-filled number.
							aStr = feederLocIdx > -1 ? arr[feederLocIdx] : "";
							// The four left/right checks run before the plain front/rear checks
							// and replace the text with a two-letter code, which no longer
							// contains "前面" or "后面". So "左前面" stays "LF" instead of falling
							// through to "F".
							if (StringUtils.containsIgnoreCase(aStr, "左前面")) {
								aStr = "LF";
							}
							if (StringUtils.containsIgnoreCase(aStr, "右前面")) {
								aStr = "RF";
							}
							if (StringUtils.containsIgnoreCase(aStr, "左后面")) {
								aStr = "LR";
							}
							if (StringUtils.containsIgnoreCase(aStr, "右后面")) {
								aStr = "RR";
							}
							// A location text that matches none of the six words is used as the
							// prefix unchanged.
							if (StringUtils.containsIgnoreCase(aStr, "前面")) {
								aStr = "F";
							}
							if (StringUtils.containsIgnoreCase(aStr, "后面")) {
								aStr = "R";
							}
							aPosType = 1;
							if (StringUtils.equalsIgnoreCase(getProPrmIsPosFillzero(), "Y")) {
								// 需要补齐2位
								aPosCode = aStr + StringUtils.right(StringUtils.leftPad(aPosCode, 2, '0'), 2);
							} else {
								aPosCode = aStr + aPosCode;
							}

							// 是否双通道还是单通道
							if (!StringUtils.equalsIgnoreCase(getProPrmIsSingleFeed(), "Y")) {
								// posCode-laneNo
								int laneNoIdxInt = 0;
								// Unless is_single_feed is Y, every tape slot code gets a lane
								// suffix: a positive integer lane is appended as it is, and
								// anything else appends "-0". For example, "F" with slot "5",
								// zero-fill and lane "2" gives "F05-2".
								if (laneNoIdx > -1 && StringUtils.isNotEmpty(arr[laneNoIdx]) && CoreUtils.isInteger(arr[laneNoIdx])) {
									laneNoIdxInt = Integer.parseInt(arr[laneNoIdx]);
								}
								if (laneNoIdxInt > 0) {
									aPosCode = aPosCode + "-" + arr[laneNoIdx];
								} else {
									aPosCode = aPosCode + "-0";
								}
							}
						}

						// Tray slots skip the lane suffix, so their codes never contain "-".
						DsMtrlDto dsMtrlDto = new DsMtrlDto();
						// fedDesc
						dsMtrlDto.setFedDesc(aFedDesc);
						// mtrlCode
						dsMtrlDto.setMtrlCode(StringUtils.replace(StringUtils.trimToEmpty(arr[mtrlIdx]), "\"", ""));
						// posCode
						dsMtrlDto.setPosCode(aPosCode);
						// posType
						dsMtrlDto.setPosType(aPosType);
						// devCode
						dsMtrlDto.setDevCode(aDevCode);
						dsMtrlDtoList.add(dsMtrlDto);
					}
				}
			}
		}
		this.debug("method:[{}] complete", "iteratorPosContentToUpdateIdx");
		return paramMap2;
	}

	/**
	 * 遍历dsMtrlDtoList,统计mtrlCnMap并检查同一料号的posType
	 *
	 * @param mtrlCnMap
	 * @param tmpMap
	 * @param dsMtrlDtoList
	 * @param errorMsgList
	 */
	private void iteratorDsMtrlDtoToAddOrUpdateTmpMap(final Map<String, Long> mtrlCnMap, final Map<String, String> tmpMap,
			final List<DsMtrlDto> dsMtrlDtoList, final List<DataRow> errorMsgList) {
		// Counts slots per material and device letter for the distribution step. It also records
		// the pack type of the first slot seen for each material code, counting all devices
		// together, and adds an SMT0858 error for each later slot of that material whose type
		// differs.
		this.debug("method:[{}] begin", "iteratorDsMtrlDtoToAddOrUpdateTmpMap");
		// 遍历dsMtrlDtoList
		for (DsMtrlDto dsMtrlDto : dsMtrlDtoList) {
			// The key joins material and device letter with "|": two slots of material M on device
			// A give "M|A" = 2. A null letter shows up as the text "null".
			String aKey = dsMtrlDto.getMtrlCode() + "|" + dsMtrlDto.getDevCode();
			// mtrlCode 根据mtrlCode,devCode维度的个数
			Long valInt = mtrlCnMap.get(aKey);
			if (null != valInt) {
				valInt++;
			} else {
				valInt = 1L;
			}
			mtrlCnMap.put(aKey, valInt);

			// 判断 mtrlCode是否存在值
			aKey = dsMtrlDto.getMtrlCode();
			// The first slot sets the stored type as text: "1", "2", or "null" when the pack was
			// neither value.
			String valStr = tmpMap.get(aKey);
			if (null == valStr) {
				tmpMap.put(aKey, dsMtrlDto.getPosType() + "");
			} else if (StringUtils.isEmpty(valStr)) {
				tmpMap.put(aKey, dsMtrlDto.getPosType() + "");
			} else if (!StringUtils.equalsIgnoreCase(valStr, dsMtrlDto.getPosType() + "")) {
				// 同一个料号不能混用带状飞达托盘
				String errMsg = messageHelper.getAsFormat("smt.msg.0858", aKey);
				// An error is added for every differing slot, so a material with one tape slot and
				// two tray slots produces two SMT0858 rows.
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0858");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
		}
		this.debug("method:[{}] complete", "iteratorDsMtrlDtoToAddOrUpdateTmpMap");
	}

	/**
	 * 遍历mtrlCnMap,通过dsMtrlDtoList的posCode,更新到dsLocDtoList
	 *
	 * @param dsMtrlDtoList
	 * @param dsLocDtoList
	 * @param mtrlCnMap
	 */
	private void iteratorMtrlCnMapToUpdateDsMtrlDto(final List<DsMtrlDto> dsMtrlDtoList,
			final List<DsLocDto> dsLocDtoList, final Map<String, Long> mtrlCnMap) {
		// Gives slot codes to points. For each material and device letter, the points are shared
		// in order among its slots, k points per slot, where k is the number of points divided by
		// the number of slots, rounded down and at least 1. Points still without a code take the
		// last slot used.
		this.debug("method:[{}] begin", "iteratorMtrlCnMapToUpdateDsMtrlDto");
		// locDtoCnMap
		Map<String, Long> locCnMap = dsLocDtoList.stream().collect(Collectors
				.groupingBy(x -> x.getMtrlCode() + "|" + x.getDevCode(), Collectors.counting()));
		// Iterates only keys that have slots; points whose material and letter have no slot keep
		// an empty posCode, and the row builder skips them.
		for (Map.Entry<String, Long> entry : mtrlCnMap.entrySet()) {
			String aMtrlKey = entry.getKey();
			// 一个mtrl一个dev的供料个数
			long aMtrlCn = entry.getValue();
			// mtrlCnDecimal
			BigDecimal aMtrlCnDecimal = new BigDecimal(aMtrlCn + "");

			// 拆分dev跟mtrl
			String[] arr = aMtrlKey.split("\\|", -1);
			// The key is split back on "|" into material and device letter.
			String aMtrlCode = arr[0];
			String aDevCode = arr[1];

			// 取一个mtrl一个dev的dsLoc,dsMtrl
			// posList
			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.stream().filter(
					x -> StringUtils.equalsIgnoreCase(x.getMtrlCode() + x.getDevCode(), aMtrlCode + aDevCode))
					.collect(Collectors.toList());
			// subLocDtoList
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.stream().filter(
					x -> StringUtils.equalsIgnoreCase(x.getMtrlCode() + x.getDevCode(), aMtrlCode + aDevCode))
					.collect(Collectors.toList());

			// Keys with no matching points are skipped, so those slots are never used.
			if ((null != subDsMtrlDtoList) && (subDsMtrlDtoList.size() > 0) && (null != subDsLocDtoList)
					&& (subDsLocDtoList.size() > 0)) {
				// posCount取值locCnMap一个mtrl一个dev的
				long aPosCnLong = locCnMap.getOrDefault(aMtrlKey, (long) subDsLocDtoList.size());
				// posCnDecimal
				BigDecimal aPosCnDecimal = new BigDecimal(aPosCnLong + "");
				// 确定k=一个mtrl一个dev的平分个数
				BigDecimal kDecimal = NumberUtils.divide(aPosCnDecimal, aMtrlCnDecimal, 0, RoundingMode.DOWN);
				// Example: 5 points and 2 slots give k = 2, so slot 1 takes points 1–2, slot 2
				// takes points 3–4, and point 5 falls to the last slot. With 1 point and 3 slots,
				// k would be 0 and is raised to 1.
				if (kDecimal.compareTo(BigDecimal.ZERO) == 0) {
					kDecimal = BigDecimal.ONE;
				}
				Integer posCn = aPosCnDecimal.intValue();
				Integer k = kDecimal.intValue();

				// Holds the last slot used in the loop, which becomes the fallback for points left
				// without a code.
				DsMtrlDto subDsMtrlDto = null;
				// outterTmp walks through the slots and innerTmp through the points; both continue
				// across the loop passes and are never reset.
				Integer outterTmp = 0;
				Integer innerTmp = 0;
				// tmp标记subLoc更新到哪一个
				for (int j = 0; j <= aMtrlCn - 1; j++) {
					// 匹配到最后一个,一直取至到subDsLocDtoList匹配完
					if (outterTmp > subDsMtrlDtoList.size() - 1) {
						// Extra passes reuse the last slot instead of going past the end of the
						// list.
						outterTmp = subDsMtrlDtoList.size() - 1;
					}
					// 取post
					subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);
					// 每个mtrl分配k个坐标点
					for (int h = 0; h <= k - 1; h++) {
						// 匹配到最后一个,一直取至到subDsLocDtoList匹配完
						if (innerTmp > subDsLocDtoList.size() - 1) {
							// Once all points are used, later steps keep writing to the last
							// point. Each write replaces the one before, so with 1 point and 3
							// slots that point ends with slot 3's code.
							innerTmp = subDsLocDtoList.size() - 1;
						}
						DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);

						// syncDs
						syncDs(subDsLocDto, subDsMtrlDto);
						// syncDs copies the slot code, feeder description and pack type onto the
						// point. hasChange marks the points reached here so that only untouched
						// points get the fallback below.
						subDsLocDto.setHasChange(true);
						innerTmp++;
					}
					outterTmp++;
				}
				// 用最后一个mtrl补齐没有赋值的posCode
				// lambda中需使用effectively final变量
				DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
				// Points beyond aMtrlCn × k take the values of the last slot used, so every point
				// of a key that has slots ends with a code.
				List<DsLocDto> tmpList = subDsLocDtoList.stream().filter(x -> !x.getHasChange())
						.collect(Collectors.toList());
				tmpList.forEach(x -> {
					if (null != subDsMtrlDtoFinal) {
						syncDs(x, subDsMtrlDtoFinal);
					}
				});
			}
		}
		this.debug("method:[{}] complete", "iteratorMtrlCnMapToUpdateDsMtrlDto");
	}

	/**
	 * 遍历dsLocDtoList,新建结果结构体,增加到resultFormList集合
	 *
	 * @param devCode
	 * @param tmpMap
	 * @param dsLocDtoList
	 * @param errorMsgList
	 * @param resultFormList
	 */
	private void iteratorDsLocDtoToAddResultForm(final String devCode, final Map<String, String> tmpMap,
			final List<DsLocDto> dsLocDtoList, final List<DataRow> errorMsgList, final List<DataRow> resultFormList) {
		// Builds one result row per point that has a slot code. Device letters are resolved
		// through device_map, and the mapped code must exist in the device table; each letter that
		// resolves is cached in tmpMap, so the lookup runs once per letter.
		this.debug("method:[{}] begin", "iteratorDsLocDtoToAddResultForm");
		Map<String, String> proPrmDevMap = getProPrmDevMap();
		DataTable dsDevRowList = getPlDevTable();
		for (DsLocDto dsLocDto : dsLocDtoList) {
			String aPosCode = dsLocDto.getPosCode();
			String aMtrlCode = dsLocDto.getMtrlCode();
			// Points with no slot code are left out without any error row.
			if (StringUtils.isEmpty(aPosCode)) {
				continue;
			}
			// 程序devCode
			String proDevCode = dsLocDto.getDevCode();
			// A point with no device letter produces SMT0857, naming its material.
			if (StringUtils.isEmpty(proDevCode)) {
				// proDevCode必须赋值
				String errMsg = messageHelper.getAsFormat("smt.msg.0857", aMtrlCode);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0857");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				continue;
			}

			// Only letters that resolved are cached, so an unresolved letter repeats its error for
			// every point that uses it.
			String val = tmpMap.get(proDevCode);
			String aDevCode = null; // 设备代码
			if ((null == val) || StringUtils.isEmpty(val)) {
				// An empty device_map produces SMT0848 for each point that reaches this check.
				if (proPrmDevMap.isEmpty()) {
					String errMsg = messageHelper.getAsFormat("smt.msg.0848");
					DataRow errRow = DataRowImpl.create();
					errRow.setObject("msg_code", "SMT0848");
					errRow.setObject("msg", errMsg);
					errorMsgList.add(errRow);
					continue;
				}
				aDevCode = proPrmDevMap.get(proDevCode);
				// A letter missing from device_map produces SMT0836.
				if (StringUtils.isEmpty(aDevCode)) {
					String errMsg = messageHelper.getAsFormat("smt.msg.0836", proDevCode);
					DataRow errRow = DataRowImpl.create();
					errRow.setObject("msg_code", "SMT0836");
					errRow.setObject("msg", errMsg);
					errorMsgList.add(errRow);
					continue;
				}

				String aDevCodeFinal = aDevCode;
				Optional<DataRowImpl> findAny = dsDevRowList.stream()
						.filter(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), aDevCodeFinal)).findAny();
				// A mapped code missing from the device table produces SMT0840, naming both the
				// letter and the mapped code.
				if (!findAny.isPresent()) {
					String errMsg = messageHelper.getAsFormat("smt.msg.0840", proDevCode, aDevCode);
					DataRow errRow = DataRowImpl.create();
					errRow.setObject("msg_code", "SMT0840");
					errRow.setObject("msg", errMsg);
					errorMsgList.add(errRow);
					continue;
				}
				tmpMap.put(proDevCode, aDevCode);
			} else {
				aDevCode = tmpMap.get(proDevCode);
			}

			// 根据posCode前缀确定sub_code
			String aSubCode = null;
			// The two-letter codes are tested before the single letters, so "RF05" gives 3 and not
			// 2. "F05-2" gives 1, while tray codes such as "MTC03" or "H03", and codes with no
			// prefix, fall to 3.
			String arr = StringUtils.left(aPosCode, 2);
			if (StringUtils.equalsIgnoreCase(arr, "LF")) {
				aSubCode = "1";
			} else if (StringUtils.equalsIgnoreCase(arr, "LR")) {
				aSubCode = "2";
			} else if (StringUtils.equalsIgnoreCase(arr, "RF")) {
				aSubCode = "3";
			} else if (StringUtils.equalsIgnoreCase(arr, "RR")) {
				aSubCode = "4";
			} else if (StringUtils.equalsIgnoreCase(StringUtils.left(arr, 1), "F")) {
				aSubCode = "1";
			} else if (StringUtils.equalsIgnoreCase(StringUtils.left(arr, 1), "R")) {
				aSubCode = "2";
			} else {
				aSubCode = "3";
			}

			// 新建结果结构体
			DataRow resultForm = DataRowImpl.create();
			resultForm.setObject("dev_code", aDevCode);
			resultForm.setObject("mtrl_code", aMtrlCode);
			resultForm.setObject("pos_code", aPosCode);
			resultForm.setObject("sub_code", aSubCode);
			resultForm.setObject("is_skip", dsLocDto.getIsSkip());
			resultForm.setObject("x_point", dsLocDto.getxPoint());
			resultForm.setObject("y_point", dsLocDto.getyPoint());
			resultForm.setObject("r_point", dsLocDto.getrPoint());
			resultForm.setObject("point_loc", dsLocDto.getPointLoc());
			resultForm.setObject("fed_desc", dsLocDto.getFedDesc());
			// verb_code is always "0". The row counts as 1 when it has a point ID and 0 when it
			// has none.
			resultForm.setObject("verb_code", "0");
			resultForm.setObject("dosage",
					resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
			resultFormList.add(resultForm);
		}
		this.debug("method:[{}] complete", "iteratorDsLocDtoToAddResultForm");
	}

	/**
	 * 程序参数
	 * 
	 * @return
	 */
	private DataRow getProPrm() {
		// Every parameter getter below reads this DataRow from the current device row.
		return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}

	/**
	 * ProPrmDevMap
	 * 
	 * @return
	 */
	private Map<String, String> getProPrmDevMap() {
		DataRow proPrm = getProPrm();
		// An unset device_map passes an empty string to splitDeviceMap.
		String deviceMapStr = proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
		return SmtPgmAnalysisUtil.splitDeviceMap(deviceMapStr);
	}

	/**
	 * ProPrmIsSingleFeed
	 *
	 * @return
	 */
	private String getProPrmIsSingleFeed() {
		DataRow proPrm = getProPrm();
		// Like the other flag getters, this returns "" when the key is missing or empty; callers
		// compare the value with "Y" ignoring case.
		return proPrm.existsAndNotEmpty("is_single_feed") ? proPrm.getString("is_single_feed") : "";
	}

	/**
	 * ProPrmIsProdJoinqty
	 *
	 * @return
	 */
	private String getProPrmIsProdJoinqty() {
		DataRow proPrm = getProPrm();
		// Decides whether parseAtt copies point lines by joined_board.
		return proPrm.existsAndNotEmpty("is_prod_joinqty") ? proPrm.getString("is_prod_joinqty") : "";
	}

	/**
	 * ProPrmIsPosFillzero
	 *
	 * @return
	 */
	private String getProPrmIsPosFillzero() {
		DataRow proPrm = getProPrm();
		// Decides whether slot numbers are zero-filled to two digits.
		return proPrm.existsAndNotEmpty("is_pos_fillzero") ? proPrm.getString("is_pos_fillzero") : "";
	}

	/**
	 * 同步subDsLocDto
	 *
	 * @param dsLocDto
	 * @param dsMtrlDto
	 */
	private void syncDs(final DsLocDto dsLocDto, final DsMtrlDto dsMtrlDto) {
		// posCode
		dsLocDto.setPosCode(dsMtrlDto.getPosCode());
		// fed
		dsLocDto.setFedDesc(dsMtrlDto.getFedDesc());
		// posType
		dsLocDto.setPosType(dsMtrlDto.getPosType());
	}

	/**
	 * 验证proDevCode
	 *
	 * @param errorMsgList
	 */
	private void proDevCodeIsOk(final List<DataRow> errorMsgList) {
		// 010检测proDevCode是否匹配到spro003
		DataRow currentDsDevRow = this.getCurrentPlDevRow();
		// dev_code and dmd_code are read only for the error messages below.
		String devCode = currentDsDevRow.getString("dev_code");
		String dmdCode = currentDsDevRow.getString("dmd_code");
		DataTable dsDevRowList = this.getPlDevTable();
		// Without a device table no check is made, and parsing goes on.
		if (null == dsDevRowList) {
			return;
		}
		// 过滤pro_ana_id为spro003的数据
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003")).collect(Collectors.toList());
		// When rows with analyser SPRO003 exist, the current dev_code must match one of them,
		// ignoring case; otherwise SMT0855 is added.
		if ((null != dsDevList) && (dsDevList.size() > 0)) {
			// 进入循环匹配
			boolean anyMatch = dsDevList.stream()
					.anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));
			if (!anyMatch) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0855", devCode);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0855");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				return;
			}
			// A match returns with no error added.
			return;
		}
		// 结束比较,获取proName
		String spro003Name = messageHelper.get("pro_ana_id.SPRO003");
		// When no device uses SPRO003, SMT0854 names the device, its dmd_code and the localized
		// analyser name.
		String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro003Name);
		DataRow errRow = DataRowImpl.create();
		errRow.setObject("msg_code", "SMT0854");
		errRow.setObject("msg", errMsg);
		errorMsgList.add(errRow);
	}

	/**
	 * getEncodeCode
	 *
	 * @return
	 */
	private String getEncodeCode() {
		// An empty result makes parseAtt fall back to GBK.
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	/**
	 * 打log
	 * 
	 * @param format
	 * @param params
	 */
	private void debug(final String format, final Object... params) {
		// The check skips the logger call when debug logging is off; callers pass the method names
		// and the contents of each line.
		if (this.logger.isDebugEnabled()) {
			this.logger.debug(format, params);
		}
	}

}
