/*
 * Parses a JUKI placement program attachment into placement result rows. parseAtt first has
 * proDevCodeIsOk check that the current device is among the SPRO003 devices, and returns only
 * those errors if the check fails. It then decodes att_data with the configured encode_code
 * charset (UTF-16 when none is set). It keeps only section markers, column header rows and
 * digit-led data rows, separating blocks with empty lines. The TARGET_STR_TPSJ block yields
 * DsLocDto placements and the TARGET_STR_XQSJ block yields DsMtrlDto feeder entries;
 * iteratorMtrlCnMap copies feeder position data onto placements with the same material code, and
 * iteratorDsLocDto turns the placements into DataRows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.juki100;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * JUKI通用项目解析
 * </p>
 */
public class JukiDoJuki100Analysis extends AbstractPgmAnalysis {

	/**
	 * Section marker whose block holds placement rows (ID, coordinates, angle, material); it is
	 * matched against a whole trimmed line, ignoring case.
	 */
	private final String TARGET_STR_TPSJ = "[贴片数据:输入顺序]";
	/**
	 * Section marker whose block holds feeder rows (feeder position and material code), matched
	 * the same way.
	 */
	private final String TARGET_STR_XQSJ = "< 吸取数据:输入顺序 >";
	
	private MessageHelper messageHelper;
	private Logger logger = LoggerFactory.getLogger(JukiDoJuki100Analysis.class);

	public JukiDoJuki100Analysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		// messageHelper is used only by proDevCodeIsOk to format its error messages.
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();
		String encodeCode = this.getEncodeCode();
		
		// An empty or missing encode_code in pro_prm falls back to UTF-16; a charset name Java
		// does not know makes Charset.forName throw.
		Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode):StandardCharsets.UTF_16;
		
		
		List<DataRow> errorMsgList = new ArrayList<>();
		List<DataRow> resultFormList = new ArrayList<>();
		//错误流程代码
		this.proDevCodeIsOk(errorMsgList);
		// Device validation runs before the attachment is read, so a failed check returns only the
		// error rows and no result rows.
		if(null != errorMsgList && errorMsgList.size()>0) {
			result.addErrorList(errorMsgList);
			return result;		
		}
		
		List<String> lines = null;
		try {//尝试读取文件内容
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		}catch(Exception e) {
			// Read failures are rethrown as BusinessException, so parsing stops instead of
			// returning a partial result.
			throw new BusinessException(e.getMessage(), e);
		}
		
		//供料代码与基板代码数据集合
		List<DsMtrlDto> dsMtrlDtoList = new ArrayList<DsMtrlDto>();  
		//基板代码与位号集合
		List<DsLocDto> dsLocDtoList = new ArrayList<DsLocDto>();
		//待处理的文件内容集合
		List<String> fileContentList = new ArrayList<>();  
		//循环写入下列值
		this.iteratorToAddFileContent(fileContentList, lines);
		// Four trailing empty lines ensure a blank line follows the last block, so the data loops
		// stop there; cnts counts these padding lines too.
		for(int k = 0;k <= 3;k++) {
			fileContentList.add("");
		}
		int cnts = fileContentList.size();
		//查找工程文件内[贴片数据:输入顺序]目标字符串的下标值
		int lstIdx = this.findTargetInFileContent(fileContentList, TARGET_STR_TPSJ);
		// 查找到目标字符串,处理并转换基板代码与位号
		if(lstIdx > -1) {
			// After this step each DsLocDto has a material code, placement ID, coordinates and
			// skip flag, but no feeder position yet.
			this.doWithFileContentToAddDsLocDto(lstIdx, cnts, fileContentList, dsLocDtoList);
		}
		
		//查找工程文件内[吸取数据:输入顺序]目标字符串的下标值
		lstIdx = this.findTargetInFileContent(fileContentList, TARGET_STR_XQSJ);
		// 查找到目标字符串,处理并转换供料代码与基板代码
		if(lstIdx > -1) {
			this.doWithFileContentToAddDsMtrlDto(lstIdx, cnts, fileContentList, dsMtrlDtoList);
		}
		// Counts rows per exact material code: mtrlCnMap gives how many feeder entries share a
		// code, and locCnMap how many placements use it.
		Map<String, Long> mtrlCnMap = dsMtrlDtoList.parallelStream()
				.collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode,Collectors.counting()));
		Map<String, Long> locCnMap = dsLocDtoList.parallelStream()
				.collect(Collectors.groupingBy(DsLocDto::getMtrlCode,Collectors.counting()));
		// This must run after both blocks are parsed and before iteratorDsLocDto, because it fills
		// the position code that iteratorDsLocDto needs in order to keep a placement.
		this.iteratorMtrlCnMap(dsMtrlDtoList, dsLocDtoList,mtrlCnMap,locCnMap);
		this.iteratorDsLocDto(dsLocDtoList, resultFormList);
		
		
		// errorMsgList is empty at this point, because validation errors returned earlier; the
		// result then carries only rows.
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		return result;
	}
	
	/**
	 * 遍历供料代码与基板代码次数的集合
	 * @param dsMtrlDtoList
	 * @param dsLocDtoList
	 * @param mtrlCnMap
	 * @param locCnMap
	 * @return void
	 */
	private void iteratorMtrlCnMap(List<DsMtrlDto> dsMtrlDtoList,List<DsLocDto> dsLocDtoList,Map<String, Long> mtrlCnMap,Map<String, Long> locCnMap) {
		// Splits the placements of each material code among that code's feeder entries in order:
		// with m entries and p placements, each entry gets k = floor(p/m) consecutive placements,
		// and at least one. Example m=2, p=5: k=2, entry 0 fills placements 0 and 1, entry 1 fills
		// 2 and 3, and placement 4 is left for the final fill with entry 1.
		debug("method:[{}] begin","iteratorMtrlCnMap");
		for(Map.Entry<String, Long> entry:mtrlCnMap.entrySet()) {
			String aMtrlCode = entry.getKey();
			Long aMtrlCn = entry.getValue();
			//过滤器过滤
			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.parallelStream()
					.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode))
					.collect(Collectors.toList());
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.parallelStream()
					.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode))
					.collect(Collectors.toList());
			// Nothing is assigned for a code that has no matching feeder entry or no matching
			// placement.
			if(subDsMtrlDtoList ==null || subDsMtrlDtoList.size() <= 0 ||  subDsLocDtoList ==null || subDsLocDtoList.size() <= 0) {
				continue;
			}
			// The count is looked up by the exact material code, while the two lists above are
			// matched ignoring case; a code found only in another case uses the matched list size.
			long aPosCn = locCnMap.getOrDefault(aMtrlCode, (long) subDsLocDtoList.size());
			//类型转换为BigDecimal
			BigDecimal aPosCnDecimal = new BigDecimal(aPosCn + "");
			BigDecimal aMtrlCnDecimal = new BigDecimal(aMtrlCn + "");
			//每个供料代码分配的位号个数
			BigDecimal kDecimal = aPosCnDecimal.divide(aMtrlCnDecimal, 0, RoundingMode.DOWN);//向下
			// With more feeder entries than placements, floor division gives 0; forcing it to 1
			// lets each entry still claim a placement.
			if(kDecimal.compareTo(BigDecimal.ZERO) == 0) {
				kDecimal = BigDecimal.ONE;
			}
			//aMtrlCn与k都是较小的整数,不需要使用BigDecimal类型
			int aMtrlCnInt = aMtrlCnDecimal.intValue();
			int k = kDecimal.intValue();
			DsMtrlDto subDsMtrlDto = null;
			int outterTmp = 0;
			int innerTmp = 0;
			//轮询遍历    算法复杂度   为   O(aMtrlCnInt * k)
			for(int j = 0;j <= aMtrlCnInt - 1;j ++) {
				//下标超出集合范围时取最后一个
				if(outterTmp > (subDsMtrlDtoList.size() - 1)) {
					outterTmp = subDsMtrlDtoList.size() - 1;
				}
				// Clamping makes surplus iterations reuse the last item: with m=3 and p=2, k=1, so
				// entries 0 and 1 fill placements 0 and 1, then entry 2 clamps to placement 1 and
				// overwrites it.
				subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);
				for(int h = 0;h <= k -1;h++) {
					//下标超出集合范围时取最后一个
					if(innerTmp > (subDsLocDtoList.size() - 1)) {
						innerTmp = subDsLocDtoList.size() - 1;
					}
					DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);
					this.syncDs(subDsLocDto,subDsMtrlDto);
					// The flag marks placements assigned in this loop, so the fill after the loop
					// leaves them alone.
					subDsLocDto.setHasChange(true);
					innerTmp++;
				}
				outterTmp++;	
			}
			//循环完成后,未处理的DsLocDto复写属性
			DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
			List<DsLocDto> tmpList = subDsLocDtoList.stream()
				.filter(x -> ! x.getHasChange())
				.collect(Collectors.toList());
			tmpList.forEach(x -> {
				this.syncDs(x, subDsMtrlDtoFinal);
			});
		}
		debug("method:[{}] complete","iteratorMtrlCnMap");
	}
	
	/**
	 * 遍历dsLocDtoList集合
	 * @param dsLocDtoList
	 * @param resultFormList
	 * @return void
	 */
	private void iteratorDsLocDto(List<DsLocDto> dsLocDtoList,List<DataRow> resultFormList) {
		debug("method:[{}] begin","iteratorDsLocDto");
		// devCode is read once from the current device row, and every output row carries it.
		String devCode = this.getCurrentPlDevRow().getString("dev_code");
		for(DsLocDto dsLocDto : dsLocDtoList) {
			String aPosCode = dsLocDto.getPosCode();
			String aMtrlCode = dsLocDto.getMtrlCode();
			// Placements that never received a position code produce no output row.
			if(StringUtils.isEmpty(aPosCode)) {
				continue;
			}
			//供料机存放位置(1:前送供料机,2:后送供料机,3:左送供料机,4:右送供料机)
			String aStr = StringUtils.left(aPosCode, 2);
			String aSubCode = null;//供料机存放位置
			if(StringUtils.equalsIgnoreCase(aStr, "FL") || StringUtils.startsWithIgnoreCase(aStr, "F")) {
				aSubCode = "1";
			}else if(StringUtils.equalsIgnoreCase(aStr, "FR") || StringUtils.startsWithIgnoreCase(aStr, "R")) {
				aSubCode = "2";
			}else if(StringUtils.equalsIgnoreCase(aStr, "RL")) {
				aSubCode = "3";
			}else if(StringUtils.equalsIgnoreCase(aStr, "RR")) {
				aSubCode = "4";
			}else {
				aSubCode = "2";
			}
			
			
			// pro_prm is re-read for each placement; a missing smt_model_pro is treated as an
			// empty model, which matches no model.
			DataRow proPrmRow = this.getProPrm();
			String smtModelPro = (
					proPrmRow.existsAndNotEmpty("smt_model_pro")?
					proPrmRow.getString("smt_model_pro"):
					"");
			//当SMT设备型号为JM100时,若物料包含中划线,取中划线后面的值,否则原值
			if(	
					StringUtils.equalsIgnoreCase(smtModelPro, JukiSmtModelProEnum.JUKI_JUKI_JM100.getSmtModelPro()) && 
					StringUtils.contains(aMtrlCode,"-")
				){
				// substringAfter cuts at the first hyphen only: "AB-12-3" becomes "12-3".
				aMtrlCode = StringUtils.substringAfter(aMtrlCode, "-");
			}
			
			
			DataRow resultForm = DataRowImpl.create();
			resultForm.setObject("dev_code",devCode);
			resultForm.setObject("mtrl_code",aMtrlCode);
			resultForm.setObject("pos_code",aPosCode);
			resultForm.setObject("sub_code",aSubCode);
			resultForm.setObject("is_skip",dsLocDto.getIsSkip());
			resultForm.setObject("x_point",dsLocDto.getxPoint());
			resultForm.setObject("y_point",dsLocDto.getyPoint());
			resultForm.setObject("r_point",dsLocDto.getrPoint());
			resultForm.setObject("point_loc",dsLocDto.getPointLoc());
			resultForm.setObject("fed_desc",dsLocDto.getFedDesc());
			if(! StringUtils.isEmpty(dsLocDto.getPosType()+"")) {
				resultForm.setObject("pos_type",dsLocDto.getPosType());
			}
			// verb_code is always "1" for rows built here.
			resultForm.setObject("verb_code","1");
			// dosage is 1 when the placement has a non-empty ID, otherwise 0.
			resultForm.setObject("dosage",
					(resultForm.existsAndNotEmpty("point_loc")?
					BigDecimal.ONE:BigDecimal.ZERO
					));
			resultFormList.add(resultForm);
		}
		debug("method:[{}] complete","iteratorDsLocDtoList");
	}

	/**
	 * 处理文件内容list集合,将有用的值循环写入
	 * @param fileContentList
	 * @param lines
	 * @return void
	 */
	private void iteratorToAddFileContent(List<String> fileContentList,List<String> lines){
		// Keeps only the lines the parsers read: the two section markers, column header rows whose
		// first token is a tmpList2 label, and rows whose first token is all digits. Each kept
		// non-digit line is preceded by an empty line, so a marker at index L is followed by an
		// empty line at L+1 and its column header at L+2, and each block's data rows end at the
		// next empty line.
		debug("method:[{}] begin","iteratorToAddFileContent");
		//定义有用数据的List集合
		List<String> tmpList = Arrays.asList(
				new String[] { TARGET_STR_TPSJ ,
						TARGET_STR_XQSJ});
		List<String> tmpList2 = Arrays.asList(
															new String[] {"编号" ,"No."});
		for(int i = 0; i < lines.size();i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIndex:[{}],rowData:[{}]",i, rowData);
			// The header and data tests look only at the first token, and only for non-empty rows.
			String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
			boolean tmpBool = (tmpList.contains(rowData) ||
							(!StringUtils.isEmpty(rowData) && tmpList2.contains(arr[0])) ||
							(!StringUtils.isEmpty(rowData) && 
							NumberUtils.isDigits(arr[0]))
							);
			if(tmpBool) {
				if(!NumberUtils.isDigits(arr[0])) {
					fileContentList.add("");
				}
				fileContentList.add(rowData);
			}
		}
		debug("method:[{}] complete","iteratorToAddFileContent");
	}
	
	/**
	 * 查找工程文件内目标字符串的下标值
	 * @param fileContentList
	 * @return int
	 */
	private int findTargetInFileContent(List<String> fileContentList,String target) {
		int lstIdx = -1;
		debug("method:[{}] begin","findTargetInFileContent");
		// A linear scan returns the first line equal to the target, ignoring case, or -1; only the
		// first occurrence of a marker is ever parsed.
		for(int i = 0;i < fileContentList.size();i++) {
			String rowData = fileContentList.get(i);
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			if(StringUtils.equalsIgnoreCase(rowData, target)) {
				lstIdx = i;
				break;
			}
		}
		debug("method:[{}] complete","findTargetInFileContent");
		return lstIdx;
		
	}
	
	/**
	 * 当工程文件内存在目标字符串时,处理并转换基板代码与位号
	 * @param lstIdx
	 * @param cnts
	 * @param fileContentList
	 * @param dsLocDtoList
	 * @return void
	 */
	private void doWithFileContentToAddDsLocDto(int lstIdx,int cnts,List<String> fileContentList,List<DsLocDto> dsLocDtoList) {
		debug("method:[{}] begin","doWithFileContentToAddDsLocDto");
		// Skips the empty separator after the marker to reach the column header row (marker at L,
		// header at L+2).
		lstIdx += 2;
		// The header index must be below cnts - 1, and cnts includes the four padding lines.
		if(lstIdx < (cnts - 1)) {
			String tmp = StringUtils.trimToEmpty(fileContentList.get(lstIdx));
			String[] arr = JukiCommonMethod.splitWithTabOrSpace(tmp);
			//定义"列名所在下标"
			int locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "贴片ID");
			int xIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "X");
			int yIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Y");
			int rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "角度");
			int mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名");
			int skipIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "跳过");
			//"列名所在下标"处理
			if(locIdx == -1) locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "CompID");
			if(rIdx == -1) rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Angle");
			if(mtrlIdx == -1) mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
			lstIdx++;
			// Rows must have more tokens than the largest required column index, so shorter rows
			// are skipped rather than indexed past their end.
			int max = IntStream.of(locIdx,xIdx,yIdx,rIdx,mtrlIdx).max().getAsInt();
			// Unless all five required columns are found, nothing is parsed from this block.
			if(locIdx > -1 && xIdx > -1 && yIdx > -1 &&
			   rIdx > -1 && mtrlIdx > -1) {
				for(int i = lstIdx;i < fileContentList.size();i++) {
					String lstValue = fileContentList.get(i);
					// The empty line inserted before the next kept non-digit line ends this block.
					if(StringUtils.isEmpty(lstValue)) {
						break;
					}
					arr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
					if(arr.length > max) {
						DsLocDto dsLocDto = new DsLocDto();
						dsLocDto.setMtrlCode(arr[mtrlIdx]);
						dsLocDto.setPointLoc(arr[locIdx]);
						// Coordinate or angle text that cannot be parsed becomes zero through the
						// default passed here.
						dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx],BigDecimal.ZERO));
						dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx],BigDecimal.ZERO));
						dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx],BigDecimal.ZERO));
						// The skip column is optional; a missing or short column, or any value
						// other than the literal, gives "N".
						if(skipIdx > -1 && arr.length > skipIdx &&
							StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(arr[skipIdx]),"是")
						  ) {
							dsLocDto.setIsSkip("Y");
						}else {
							dsLocDto.setIsSkip("N");
						}
						dsLocDtoList.add(dsLocDto);
					}
				}
			}
		}
		debug("method:[{}] complete","doWithFileContentToAddDsLocDto");
	}

	/**
	 * 当工程文件内存在目标字符串时,处理并转换供料代码与基板代码
	 * @param lstIdx
	 * @param cnts
	 * @param fileContentList
	 * @param dsMtrlDtoList
	 * @return void
	 */
	private void doWithFileContentToAddDsMtrlDto(int lstIdx,int cnts,List<String> fileContentList,List<DsMtrlDto> dsMtrlDtoList) {
		// Same layout as the placement block: the column header sits two lines after the marker,
		// and the data starts on the line after it.
		lstIdx += 2;
		if(lstIdx >= (cnts - 1)) {
			return;
		}
		String tmp = StringUtils.trimToEmpty(fileContentList.get(lstIdx));
		String[] arr = JukiCommonMethod.splitWithTabOrSpace(tmp);
		//定义"列名所在下标"
		int posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供给装置");
		int mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
		int posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装形式");
		//"列名所在下标"处理
		if(posIdx == -1) posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供应位置");
		if(posIdx == -1) posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Pack");
		if(mtrlIdx == -1) mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
		lstIdx++;
		boolean tmpBool = (posIdx > -1 && mtrlIdx > -1);
		if(!tmpBool) {
			return ;
		}
		// Only the position and material columns are required, so rows need more tokens than the
		// larger of those two indices.
		int max = IntStream.of(posIdx,mtrlIdx).max().getAsInt();
		for(int i = lstIdx;i < fileContentList.size();i++) {
			String lstValue = fileContentList.get(i);
			if(StringUtils.isEmpty(lstValue)) {
				break;
			}
			// These joins remove the space after a prefix and hyphen, e.g. "F- 12" becomes "F-12",
			// so the position code stays one token after splitting; each acts on the first
			// occurrence only.
			lstValue = StringUtils.replaceOnce(lstValue, "F- ", "F-");
			lstValue = StringUtils.replaceOnce(lstValue, "FL- ", "FL-");
			lstValue = StringUtils.replaceOnce(lstValue, "FR- ", "FR-");
			lstValue = StringUtils.replaceOnce(lstValue, "R- ", "R-");
			lstValue = StringUtils.replaceOnce(lstValue, "RL- ","RL-");
			lstValue = StringUtils.replaceOnce(lstValue,"RR- ", "RR-");
			arr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
			if(arr.length > max) {
				String aPosCode = arr[posIdx];
				String aFedDesc = null;
				int aPosType = 0;
				// For model JM100 only, the token after the position becomes the feeder
				// description, and a package value containing the literal sets posType to 1; other
				// models keep null and 0.
				DataRow proPrmRow = this.getProPrm();
				String model = (
						proPrmRow.existsAndNotEmpty("smt_model_pro")?
						proPrmRow.getString("smt_model_pro"):
						"");
				if(StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_JM100.getSmtModelPro())) {
					if(arr.length > (posIdx + 1)) {
						aFedDesc = arr[posIdx + 1];
					}
					if(posTypeIdx > -1 && arr.length > posTypeIdx &&
							StringUtils.containsIgnoreCase(arr[posTypeIdx], "带状")) {
						aPosType = 1;
					}
				}
				String aPosCode4Str = StringUtils.left(aPosCode, 4);
				// A position exactly equal to "MTS-" or "MTC-" (any case) has its number as a
				// separate token, so the next token is appended: "MTS-" plus "5" gives "MTS-5".
				tmpBool = (aPosCode.length() == 4 && 
								(StringUtils.equalsIgnoreCase(aPosCode4Str,"MTS-") ||
								StringUtils.equalsIgnoreCase(aPosCode4Str,"MTC-"))
						);
				if(tmpBool) {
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
		
	}
	
	private void syncDs(DsLocDto dsLocDto,DsMtrlDto dsMtrlDto) {
		// Copies the three feeder fields onto a placement; later calls overwrite earlier ones,
		// which is how the clamped loop and the final fill replace values.
		dsLocDto.setPosCode(dsMtrlDto.getPosCode());
		dsLocDto.setFedDesc(dsMtrlDto.getFedDesc());
		dsLocDto.setPosType(dsMtrlDto.getPosType());
	}
	
	private void proDevCodeIsOk(List<DataRow> errorMsgList) {
		// Adds at most one error row. If the device table is null, nothing is checked; if it has
		// SPRO003 rows, SMT0855 is added when none shares the current dev_code ignoring case; if
		// it has none, SMT0854 is added, naming the device, its dmd_code and the analysis label.
		DataRow currentDsDevRow = this.getCurrentPlDevRow();
		String devCode = currentDsDevRow.getString("dev_code");
		String dmdCode = currentDsDevRow.getString("dmd_code");
		
		DataTable dsDevRowList = this.getPlDevTable();
		if(null == dsDevRowList) {
			return;
		}
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"),"SPRO003"))
				.collect(Collectors.toList());
		if(null != dsDevList && dsDevList.size()>0) {
			boolean anyMatch = dsDevList.stream().anyMatch(x -> 
				StringUtils.equalsIgnoreCase(x.getString("dev_code"), currentDsDevRow.getString("dev_code")));
			if(! anyMatch) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0855", new Object[] {devCode}); 
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code","SMT0855");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
			return;
		}
		//不存在SPRO003解析方式的设备,记录错误
		String spro003Name = this.messageHelper.get("pro_ana_id.SPRO003");
		String errMsg = this.messageHelper.getAsFormat("smt.msg.0854", new Object[] {devCode,dmdCode,spro003Name});
		
		DataRow errRow = DataRowImpl.create();
		errRow.setObject("msg_code","SMT0854");
		errRow.setObject("msg", errMsg);
		errorMsgList.add(errRow);
	}
	
	private DataRow getProPrm() {
		// Returns the current device row's pro_prm entry as a DataRow; callers call
		// existsAndNotEmpty on it directly, so it must be present.
		DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrmRow;
	}
	
	private String getEncodeCode() {
		// Returns "" when encode_code is absent or empty, which parseAtt treats as the UTF-16
		// default.
		DataRow proPrm = this.getProPrm();
		return (
				proPrm.existsAndNotEmpty("encode_code")?
				proPrm.getString("encode_code"):
				"");
	}
	
	private void debug(String str,Object... params ) {
		// The isDebugEnabled guard skips the logger call when debug is off; the per-line calls
		// above run for every file line.
		if(logger.isDebugEnabled()) {
			logger.debug(str, params);
		}
	}

}
