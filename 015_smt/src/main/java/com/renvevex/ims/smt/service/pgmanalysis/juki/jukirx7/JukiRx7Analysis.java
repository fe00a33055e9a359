/*
 * Turns a placement-program text attachment into one result row per placement point, carrying
 * device, material, position code, coordinates and dosage. beforeParseAtt runs first and stores
 * the product's panel count (joined_board, default 1) on the base row. parseAtt then checks that
 * the current device is among the SPRO003 devices, decodes the attachment and filters it into a
 * list of section lines. Points from the [优化顺] section are repeated per panel count, slot rows
 * from the [分布] section are matched to points by material, and result rows are built from the
 * points. Settings come from the current device row's pro_prm (encode_code, is_prod_joinqty).
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukirx7;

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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 元件坐标点解析: juki rx7
 */
public class JukiRx7Analysis extends AbstractPgmAnalysis {
	/** 消息辅助类 */
	private MessageHelper messageHelper;

	/** 验证辅助类 */
	private CheckHelper checkHelper;
	
	/** 日志对象 */
	private Logger logger = LoggerFactory.getLogger(JukiRx7Analysis.class);

	/**
	 * 构造器
	 * 
	 * @param appBeanContext
	 *            应用上下文对象
	 */
	public JukiRx7Analysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		// Both helpers are taken from the context once: checkHelper serves the bs_mtrl_smt lookup,
		// and messageHelper formats the SMT0854 and SMT0855 errors.
		messageHelper = appBeanContext.getMessageHelper();
		checkHelper = appBeanContext.getCheckHelper();
	}


	/**
	 * 附件删除与解析前: 预处理: 接受加量数量参数到父类
	 * 
	 * @param parseAttContext
	 *            解析上下文(含基础数据行)
	 */
	@Override
	protected boolean beforeParseAtt(ParseAttContext parseAttContext) {
		String orgCode = parseAttContext.getBaseDataRow().getString("org_code");
		String prodCode = parseAttContext.getBaseDataRow().getString("prod_code");
		// Default used when no bs_mtrl_smt row is found or its joined_board is empty, so the base
		// row always gets a joined_board value for parseAtt to read back.
		int joinedBoard = 1;

		// PCBA程序：物料SMT信息档(bs_mtrl_smt)
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", prodCode);
    	// Looks the product up by org_code plus the product code as mtrl_code; a null result keeps
    	// the default of 1.
    	DataRow bsMtrlSmtRow = checkHelper.checkData("bs_mtrl_smt", p, 0L);
    	if (null != bsMtrlSmtRow && bsMtrlSmtRow.existsAndNotEmpty("joined_board")) {
    		joinedBoard = bsMtrlSmtRow.getInt("joined_board");
		}
    	
		parseAttContext.getBaseDataRow().setObject("joined_board", joinedBoard);
		return true;
	}
	
	/**
	 * 程序分析: 附件解析数据
	 * 
	 * @param attRow
	 *            附件数据行
	 * @return ParserResult 解析,验证后的结果
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();	// 解析,验证后的结果
		
		// 字节编码(参数 encode_code, 未配置时使用 UTF-8)
		String encodeCode = getEncodeCode();
		// An empty encode_code falls back to UTF-8; an unknown charset name makes Charset.forName
		// throw before any parsing.
		java.nio.charset.Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

		// 错误返回
		List<DataRow> errorMsgList = new ArrayList<DataRow>();
		// 结果返回(补料)
		List<DataRow> resultFormList = new ArrayList<DataRow>();
		
		/* 1-1、开发代号是否在 程序分析类型为 SPRO003 的设备列表中 */
		proDevCodeIsOk(errorMsgList);
		// The device check runs before the attachment is read, so a device that fails it yields
		// only the error row and no placement rows.
		if (null != errorMsgList && errorMsgList.size() > 0) {
			result.addErrorList(errorMsgList);
			return result;
		}

		/* 1、执行解析: 构建列表调用【都要：消耗性能】 */
		Integer jbCnt = 0;
		// 解析: 元件的最大个数: 列表(供：给点位信息安装 对号入座)
		List<DsMtrlDto> dsMtrlDtoList = new ArrayList<>();
		// 解析: 点位信息：列表
		List<DsLocDto> dsLocDtoList = new ArrayList<>();

		List<String> fileContentList = new ArrayList<>();
		List<DsMtrlDto> dsList = new ArrayList<>();

		// 初始化
		boolean isPosSection = false;
		boolean isLocSection = false;
		// 附件数据(解析后的文件内容)
		List<String> lines = null;
		try {
			// A read failure becomes a BusinessException with the original message, which aborts
			// the parse instead of adding an error row.
			lines  = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		
		/* 1-1、行数据:解析 */
		iteratorFileContentToAddFileContent(isLocSection, isPosSection, fileContentList, lines);
		
		int cnts = 0;
		// 加量个数是否按【bs_mtrl_smt.joined_board】
		if (StringUtils.equalsIgnoreCase(getProPrmIsProdJoinqty(), "Y")) {
			// 基础数据信息: bs_mtrl_smt
			int joinedBoard = getBaseDataRow().getInt("joined_board");
			// With is_prod_joinqty = Y each point is repeated joined_board times; a joined_board
			// of 0 would produce no points.
			jbCnt = joinedBoard;
		} else {
			cnts = fileContentList.size();
			// jbCnt is still its initial 0 on this branch, so each point row is produced once.
			if (jbCnt == 0) {
				jbCnt = 1;
			}
		}
		// 行数据:解析: 点位信息+最大个数
		iteratorFileContentToAddDsLocDto(jbCnt, dsLocDtoList, fileContentList);


		/* 1-2、行数据:解析: 列表构建 */
		// 物料信息
		iteratorFileContentToAddDsMtrlDto(dsMtrlDtoList, fileContentList);
		
		// 计算: 每组物料: 基本完成分组(可多组)
		Map<String,Long> mtrlCnMap = dsMtrlDtoList.stream() 
    			.collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode, Collectors.counting()));
		// 计算: 每组点位: 基本完成分组(可多组)
		Map<String,Long> locCnMap = dsLocDtoList.stream() 
				.collect(Collectors.groupingBy(DsLocDto::getMtrlCode, Collectors.counting()));

		// 遍历: 物料个数Map: 计算物料: 一个物料有多少个物料点位
		iteratorMtrlCnMapToUpdateDsLocDtoList(dsMtrlDtoList, dsLocDtoList, locCnMap, mtrlCnMap);
		
		// 遍历: 点位列表: 补料
		iteratorDsLocDtoToAddResultForm(dsLocDtoList, resultFormList);

		// 返回
		result.addErrorList(errorMsgList);
		// Result rows follow the point section's order, each source row giving jbCnt consecutive
		// copies.
		result.addResultList(resultFormList);
		return result;
	}

	/**
	 * 行数据: 按行解析() "[优化顺]","[分布]","编号","孔号" ： 仅收集行数据
	 * 
	 * @param isLocSection 是否进入: 编号章节
	 * @param isPosSection 是否进入: 孔号章节
	 * @param fileContentList 行数据
	 * @param lines 文件行数据
	 */
	private void iteratorFileContentToAddFileContent(boolean isLocSection, boolean isPosSection,
			List<String> fileContentList, List<String> lines) {
		debug("method:[{}] begin", "iteratorFileContentToAddFileContent");
		
		// Keeps: a " " separator plus the marker for each [优化顺] or [分布] line, the first 编号 header,
		// integer-numbered rows until the 孔号 header, then the first 孔号 header and every later line
		// whose first token is not 孔号. The two flags are parameters passed by value, so they start
		// false for each call.
		for (int i = 0; i < lines.size(); i++) {
			// 行数据(去掉首尾空格)
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			
			// Blank lines are dropped, so the only empty entries later are the " " separators,
			// which trim to empty.
			if (StringUtils.isEmpty(rowData)) {
				continue;
			}
			// 分离制表符
			String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);

			// "[优化顺]","[分布]",
			boolean anyMatch = Stream.of("[优化顺]","[分布]")
				.anyMatch(x -> StringUtils.equalsIgnoreCase(x, rowData));
			// [优化顺]
			if (anyMatch) {
				// The separator goes before the marker, so the section above it ends at an empty
				// entry when the point and slot parsers scan.
				fileContentList.add(" ");
				fileContentList.add(rowData);
			}
			
			// "编号"
			if (!isLocSection && StringUtils.equalsIgnoreCase(arr[0], "编号")) {
				isLocSection = true;
				fileContentList.add(rowData);
			}
			
			// "孔号"
			if (!isPosSection && StringUtils.equalsIgnoreCase(arr[0], "孔号")) {
				isPosSection = true;
				fileContentList.add(rowData);
			}
			
			// 编号章节: 编号正常行数据范围
			boolean tmpBool = (isLocSection && !isPosSection && CoreUtils.isInteger(arr[0]))
			|| (isPosSection && !StringUtils.equalsIgnoreCase(arr[0], "孔号"));
			if (tmpBool) {
				fileContentList.add(rowData);
			}
		}
		debug("method:[{}] complete", "iteratorFileContentToAddFileContent");
	}
	
	/**
	 * 行数据: 编号解析
	 * 
	 * @param jbCnt 加量个数
	 * @param dsLocDtoList 点位列表
	 * @param fileContentList 行数据
	 */
	private void iteratorFileContentToAddDsLocDto(int jbCnt, List<DsLocDto> dsLocDtoList, List<String> fileContentList) {
		// Finds the first [优化顺] marker, takes the next entry as the column header and each later
		// entry, up to the first empty one, as a point row.
		int cnts = fileContentList.size();
		int rowIdx = -1;
		
		for (int i = 0; i < fileContentList.size(); i++) {
			// 行数据(去掉首尾空格)
			String rowData = StringUtils.trimToEmpty(fileContentList.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			
			// [优化顺]
			if (StringUtils.equalsIgnoreCase(rowData, "[优化顺]")) {
				rowIdx = i;
				break;
			}
		}
		if (rowIdx == -1) {
			return;
		}
		// A marker that is the last entry has no header, so no points are produced.
		if (rowIdx + 1 >= cnts) {
			return;
		}
		// 头
		rowIdx++;
		debug("rowIdx++:[{}]", rowIdx);
		
		// 行数据(去掉首尾空格)
		String rowData = StringUtils.trimToEmpty(fileContentList.get(rowIdx));
		debug("rowIdx:[{}],rowData:[{}]", rowIdx, rowData);

		// 分离制表符
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
		// 列索引
		Integer locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "贴片ID");
		Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "X");
		Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Y");
		Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "角度");
		Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名");

		// If any of the five columns is missing from the header, the section is skipped without an
		// error row.
		if (!(locIdx > -1 && xIdx > -1 && yIdx > -1 && rIdx > -1 && mtrlIdx > -1)) {
			return;
		}
		debug("locIdx:[{}],xIdx:[{}],yIdx:[{}],rIdx:[{}],mtrlIdx:[{}]", locIdx, xIdx, yIdx, rIdx, mtrlIdx);

		// 按列数据解析
		rowIdx++;
		for (int i = rowIdx; i < fileContentList.size(); i++) {
			// 行数据(去掉首尾空格)
			rowData = StringUtils.trimToEmpty(fileContentList.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);

			// The " " separator before the next marker trims to empty and ends the point section
			// here.
			if (StringUtils.isEmpty(rowData)) {
				return;
			}

			// 分离制表符
			arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
			
			Integer arrLen = arr.length;
			// Rows too short for every needed column are skipped one by one; they do not end the
			// section.
			if (!(arrLen > locIdx && arrLen > xIdx && arrLen > yIdx && arrLen > rIdx && arrLen > mtrlIdx)) {
				continue ;
			}
			// Each row yields jbCnt identical points; e.g. 3 rows with jbCnt 2 give 6 points, and
			// the grouping later counts all 6.
			for (int x = 0; x < jbCnt; x++) {
				DsLocDto dsLocDto = new DsLocDto();

				dsLocDto.setMtrlCode(arr[mtrlIdx]);
				dsLocDto.setPointLoc(arr[locIdx]);
				dsLocDto.setIsSkip("N");
				// Coordinate or angle text that cannot be converted is stored as zero through the
				// default argument.
				dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], BigDecimal.ZERO));
				dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], BigDecimal.ZERO));
				dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], BigDecimal.ZERO));
				
				dsLocDtoList.add(dsLocDto);
			}
		}
	}
	
	/**
	 * 行数据: 孔位解析
	 * 
	 * @param dsMtrlDtoList 元件列表: 此处是可以分组的
	 * @param fileContentList 行数据
	 */
	private void iteratorFileContentToAddDsMtrlDto(List<DsMtrlDto> dsMtrlDtoList, List<String> fileContentList) {
		debug("method:[{}] begin", "iteratorFileContentToAddDsMtrlDto");
		
		// Finds the first [分布] marker, reads the 孔号, 元件名 and 包装 columns from the next entry and
		// one slot row from each later entry until an empty one.
		int cnts = fileContentList.size();
		int rowIdx = -1;

		for (int i = 0; i < fileContentList.size(); i++) {
			// 行数据(去掉首尾空格)
			String rowData = StringUtils.trimToEmpty(fileContentList.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			
			// [分布]
			if (StringUtils.equalsIgnoreCase(rowData, "[分布]")) {
				rowIdx = i;
				break;
			}
		}
		
		if (rowIdx == -1) {
			return;
		}
		if (rowIdx + 1 >= cnts) {
			return;
		}

		// 头: 索引+1
		rowIdx++;
		
		// 行数据(去掉首尾空格)
		String rowData = StringUtils.trimToEmpty(fileContentList.get(rowIdx));

		// 分离制表符
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
		// 列索引
		Integer posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "孔号");
		Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名");
		Integer posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装");

		// 包装 is optional here; only the position and material columns must be in the header.
		if (!(posIdx > -1 && mtrlIdx > -1)) {
			return;
		}

		// 头: 索引+1(按行解析数据)
		rowIdx++;
		
		for (int i = rowIdx; i < fileContentList.size(); i++) {
			// 行数据(去掉首尾空格)
			rowData = StringUtils.trimToEmpty(fileContentList.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);

			if (StringUtils.isEmpty(rowData)) {
				// Unlike the point parser this breaks instead of returning, so the completion
				// debug line is still logged.
				break;
			}

			// 分离制表符
			arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
			
			int max = IntStream.of(posIdx, mtrlIdx).max().getAsInt();
			if (arr.length > max) {
				DsMtrlDto dsMtrlDto = new DsMtrlDto();
				
				dsMtrlDto.setMtrlCode(arr[mtrlIdx]);
				dsMtrlDto.setPosCode(arr[posIdx]);
				// 包装: 带状为 1, 其余为 2
				if (posTypeIdx > 1 && arr.length > posTypeIdx && StringUtils.equalsIgnoreCase(arr[posTypeIdx], "带状")) {
					dsMtrlDto.setPosType(1);
				} else {
					dsMtrlDto.setPosType(2);
				}

				// Several slot rows may share a material code; the matching step spreads that
				// material's points across them.
				dsMtrlDtoList.add(dsMtrlDto);
			}
		}
		debug("method:[{}] complete", "iteratorFileContentToAddDsMtrlDto");
	}
	
	/**
	 * 遍历: 物料个数Map: 计算物料: 一个物料有多少个物料点位
	 * 
	 * @param dsMtrlDtoList 元件列表
	 * @param dsLocDtoList 点位列表
	 * @param locCnMap 一个物料有多少个物料点位
	 * @param mtrlCnMap 物料个数
	 */
	private void iteratorMtrlCnMapToUpdateDsLocDtoList(List<DsMtrlDto> dsMtrlDtoList, List<DsLocDto> dsLocDtoList,
			Map<String,Long> locCnMap, Map<String,Long> mtrlCnMap) {
		// For each material code among the slot rows, takes that code's slots and points (compared
		// ignoring case) and hands the points out in order, k points per slot, where k is slot
		// count divided by point count.
		debug("method:[{}] begin", "iteratorMtrlCnMapToUpdateDsLocDtoList");
		// 遍历: 计算: mtrlCnMap
		for (Map.Entry<String,Long> entry : mtrlCnMap.entrySet()) {
	    	// 物料编码
			String aMtrlCode = entry.getKey();
			// 个数: 一个物料有多少个
			long aMtrlCn = entry.getValue();
			
			// 子物料档
			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode))
				.collect(Collectors.toList());
			// 子点位档
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.stream()
					.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode))
					.collect(Collectors.toList());
			
			// Materials with no points, or points whose material has no slot row, get no position
			// code here.
			if (!(null != subDsMtrlDtoList && subDsMtrlDtoList.size() > 0 && null != subDsLocDtoList
				&& subDsLocDtoList.size() > 0)) {
				continue;
			}

			// 物料的点位个数
			long aPosCnLong = locCnMap.getOrDefault(aMtrlCode, (long) subDsLocDtoList.size());

			BigDecimal aMtrlCnDecimal = new BigDecimal(aMtrlCn + "");
			BigDecimal aPosCnDecimal = new BigDecimal(aPosCnLong + "");
			// 除法
			BigDecimal kDecimal = NumberUtils.divide(aMtrlCnDecimal, aPosCnDecimal);
			// 排除
			if (NumberUtils.equal(kDecimal, BigDecimal.ZERO)) {
				// A zero quotient becomes one, so each slot is meant to take at least one point.
				kDecimal = BigDecimal.ONE;
			}

			// 转化
			Integer aPosCn = aPosCnDecimal.intValue();
			// intValue drops any fraction. Example: 3 slots and 3 points give k = 1, so point i
			// gets slot i. With 4 slots and 2 points, k = 2, so both points go to the first slot.
			Integer k = kDecimal.intValue();

			// 循环
			DsMtrlDto subDsMtrlDto = null;

			// subDsMtrlDto控制
			Integer outterTmp = 0;
			// subDsLocDto控制
			Integer innerTmp = 0;
			
			// 点位计算
			for (int j = 0; j <= aPosCn - 1; j++) {
				// Once every slot is used, the index stays on the last slot, so further iterations
				// keep assigning to it.
				if (outterTmp > subDsMtrlDtoList.size() - 1) {
					outterTmp = subDsMtrlDtoList.size() - 1;
				}
				
				subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);

				for (int h = 0; h <= k - 1; h++) {
					// Stops when the points run out; the outer loop still moves on to the next
					// slot.
					if (innerTmp > subDsLocDtoList.size() - 1) {
						break;
					}
					DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);
					
					// 同步parserDs信息到DsLoc
					syncDs(subDsLocDto, subDsMtrlDto);
					// 是否已处理
					subDsLocDto.setHasChange(true);
					
					innerTmp++;
				}
				outterTmp++;
			}
			
			// 此处有两种情况: ①点位计算不均匀; ②点位计算单一重复
			DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;

			// 未处理的点位
			List<DsLocDto> tmpList = subDsLocDtoList.stream().filter(x -> !x.getHasChange())
					.collect(Collectors.toList());
			// 赋值
			tmpList.forEach(x -> {
				// Points the loop did not reach get the last slot it used, or nothing if no slot
				// was used.
				if (null != subDsMtrlDtoFinal) {
					syncDs(x, subDsMtrlDtoFinal);
				}
			});
		}
		debug("method:[{}] complete", "iteratorMtrlCnMapToUpdateDsLocDtoList");
	}
	
	/**
	 * 遍历: 点位列表: 补料
	 * 
	 * @param dsLocDtoList 点位列表
	 * @param resultFormList 补料结果
	 */
	private void iteratorDsLocDtoToAddResultForm(List<DsLocDto> dsLocDtoList, List<DataRow> resultFormList) {
		debug("method:[{}] begin", "iteratorDsLocDtoToAddResultForm");
		
		// 开发代号
		String devCode = getCurrentPlDevRow().getString("dev_code");
		
		// Each point becomes at most one result row; the device code is read once from the current
		// device row.
		for (DsLocDto dsLocDto : dsLocDtoList) {
			// 孔号
			String aPosCode = dsLocDto.getPosCode();
			// 物料编码
			String aMtrlCode = dsLocDto.getMtrlCode();

			// Points left without a position code, such as those whose material has no slot row,
			// produce no result row.
			if (StringUtils.isEmpty(aPosCode)) {
				continue;
			}

			// 子代号
			String aSubCode = StringUtils.startsWithIgnoreCase(aPosCode, "F") ? "1" : "2";

			// The material code is cut at the first backslash, then at the first slash:
			// R0402\10K/1 becomes R0402.
			if (StringUtils.contains(aMtrlCode, "\\")) {
				aMtrlCode = StringUtils.substringBefore(aMtrlCode, "\\");
			}

			if (StringUtils.contains(aMtrlCode, "/")) {
				aMtrlCode = StringUtils.substringBefore(aMtrlCode, "/");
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
			resultForm.setObject("verb_code", "1");
			// dosage is 1 when the point has a non-empty placement ID and 0 otherwise.
			resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);

			resultFormList.add(resultForm);
		}
		debug("method:[{}] complete", "iteratorDsLocDtoToAddResultForm");
	}
	
	/**
	 * 从父类: 获取配置参数: pro_prm
	 * 
	 * @return DataRow 配置参数
	 */
	private DataRow getProPrm() {
		// Both parameter getters call existsAndNotEmpty on this row directly, so pro_prm must be
		// present on the current device row.
		return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}
	
	/**
	 * 加量个数是否按【bs_mtrl_smt.joined_board】
	 * 
	 * @return String 参数 is_prod_joinqty 的值, 未配置时为空
	 */
	private String getProPrmIsProdJoinqty() {
		// 参数档
		DataRow proPrm = getProPrm();
		// Returns "" when the parameter is absent, which parseAtt treats like any value other than
		// Y.
		return proPrm.existsAndNotEmpty("is_prod_joinqty") ? proPrm.getString("is_prod_joinqty") : "";
	}

	/**
	 * 1-1、开发代号是否在 程序分析类型为 SPRO003 的设备列表中
	 * 
	 * @param errorMsgList 错误结果集
	 */
	private void proDevCodeIsOk(List<DataRow> errorMsgList) {
		// 当前执行到的开发代号
		DataRow currentDsDevRow = getCurrentPlDevRow();
		String devCode = currentDsDevRow.getString("dev_code");
		String dmdCode = currentDsDevRow.getString("dmd_code");
		
		// proRow: 父类中继续注入到子类(本方法可以不处理)
		DataTable dsDevRowList = getPlDevTable();
		// Without a device table the check passes and adds no error.
		if (null == dsDevRowList) {
			return;
		}

		// 过滤
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003"))
				.collect(Collectors.toList());
		// With no device of analysis type SPRO003, SMT0854 is added, formatted with the device
		// code, dmd_code and the name read from pro_ana_id.SPRO0013.
		if (null == dsDevList || dsDevList.size() <= 0) {
			String spro0013Name = messageHelper.get("pro_ana_id.SPRO0013");
			String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[] { devCode, dmdCode, spro0013Name });
			
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			return;
		}
		
		// 比对
		boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));
		// The current device code must match one of the SPRO003 devices, ignoring case; otherwise
		// SMT0855 is added.
		if (anyMatch) {
			return;
		}
		
		// 存在验证不通过项
		String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[] { devCode });

		DataRow errRow = DataRowImpl.create();
		errRow.setObject("msg_code", "SMT0855");
		errRow.setObject("msg", errMsg);
		errorMsgList.add(errRow);
	}

	/**
	 * 解析信息同步到：点位
	 * 
	 * @param dsLocDto 子节点: 点位信息
	 * @param subDsMtrlDto 子parent: 解析后的物料和孔号信息
	 */
	private void syncDs(DsLocDto dsLocDto, DsMtrlDto subDsMtrlDto) {
		// Copies the slot's position code, feeder text and packaging type onto the point; the
		// point's own material code and coordinates stay as parsed.
		dsLocDto.setPosCode(subDsMtrlDto.getPosCode());
		dsLocDto.setFedDesc(subDsMtrlDto.getFedDesc());
		dsLocDto.setPosType(subDsMtrlDto.getPosType());
	}
	
	/**
	 * 编码
	 * 
	 * @return String 参数 encode_code 的值, 未配置时为空
	 */
	private String getEncodeCode() {
		// 参数档
		DataRow proPrm = getProPrm();
		// An absent or empty encode_code returns "", which parseAtt maps to UTF-8.
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}
	
	/**
	 * 调试日志(仅支持占位符方式)
	 * 
	 * @param msg 字符串
	 * @param params 数组值
	 */
	private void debug(String msg, Object... params) {
		// The level check skips formatting when debug is off; callers still build the varargs
		// array.
		if (logger.isDebugEnabled()) {
			logger.debug(msg, params);
		}
	}
}
