/*
 * Parses a JUKI placement program text file into result rows that each carry a feeder position,
 * sub code, coordinates and skip flag for one placement. parseAtt first checks the current device
 * against the device table. It then reads the attachment lines and makes one pass that sorts them
 * into a placement table and a feeder table and picks up the circuit count. Placement rows are
 * copied once per circuit, feeder rows give one or two feeder entries each, and the two lists are
 * matched by material code so each placement takes a feeder position. Counts and column indexes
 * travel between the steps in DataRow maps, and the joined-board count that beforeParseAtt stores
 * on the base data row is a fallback circuit count.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukilx;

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
import com.renvevex.ims.smt.service.pgmanalysis.juki.JukiSmtModelProEnum;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JUKI JUKI_LX 程序解析
 * 
 */
public class JukiLxAnalysis extends AbstractPgmAnalysis {

	/**
	 * Formats the SMT0841, SMT0854 and SMT0855 error messages added to the result.
	 */
	private MessageHelper messageHelper;

	/**
	 * Looks up the product's bs_mtrl_smt record in beforeParseAtt.
	 */
	private CheckHelper checkHelper;
	
	private Logger logger = LoggerFactory.getLogger(JukiLxAnalysis.class);

	/**
	 * 构造函数
	 * 
	 * @param appBeanContext
	 */
	public JukiLxAnalysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
		this.checkHelper = appBeanContext.getCheckHelper();
	}

	/**
	 * Stores the product's joined-board count on the base data row under joined_board, defaulting
	 * to 1 when no bs_mtrl_smt row matches org_code plus product code or its joined_board is
	 * empty; parseAtt reads it back only when the file itself gives no circuit count.
	 */
	@Override
	protected boolean beforeParseAtt(final ParseAttContext parseAttContext) {
		String orgCode = parseAttContext.getBaseDataRow().getString("org_code");
		String prodCode = parseAttContext.getBaseDataRow().getString("prod_code");
		int joinedBoard = 1;

		// 获取产品连板数
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", prodCode);
		DataRow bsMtrlSmtRow = this.checkHelper.checkData("bs_mtrl_smt", p, 0L);
		if (null != bsMtrlSmtRow && bsMtrlSmtRow.existsAndNotEmpty("joined_board")) {
			joinedBoard = bsMtrlSmtRow.getInt("joined_board");
		}
		parseAttContext.getBaseDataRow().setObject("joined_board", joinedBoard);

		return true;
	}

	/**
	 * Problems found while parsing go into the result as error rows rather than exceptions; only a
	 * failure reading the attachment is rethrown as BusinessException.
	 */
	@Override
	protected ParserResult parseAtt(final DataRow attRow) {
		ParserResult result = new ParserResult();

		String encodeCode = getEncodeCode();
		// The encode_code processing parameter picks the charset, an empty value falls back to
		// UTF-8, and a name Charset.forName does not know makes it throw.
		Charset charset = StringUtils.isNotEmpty(encodeCode)
				? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
		
		List<DataRow> errorMsgList = new ArrayList<>();
		List<DataRow> resultFormList = new ArrayList<>();
		
		// 验证当前机型是否分析
		proDevCodeIsOk(errorMsgList);
		// A device that fails the check returns at once with only that error, before the file is
		// read.
		if (null != errorMsgList && errorMsgList.size() > 0) {
			result.addErrorList(errorMsgList);
			return result;
		}
		
		List<String> lines = null;
		try {
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"),charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		
		int jbCnt = 0;
		List<DsMtrlDto> dsMtrlDtoList = new ArrayList<>();
		List<DsLocDto> dsLocDtoList = new ArrayList<>();
		List<String> fileContentList = new ArrayList<>();
		List<String> posContentList = new ArrayList<>();
		boolean flgAddLoc = false;
		boolean flgAddPos = false;
		boolean flgFx = false;
		boolean flgPosLoc = false;
		
		//第一次迭代目的就是获取电路数和fileContentList
		DataRow paramsMap = DataRowImpl.create();
		paramsMap.setObject("jb_cnt",jbCnt);
		paramsMap.setObject("flg_add_loc",flgAddLoc);
		paramsMap.setObject("flg_fx",flgFx);
		paramsMap.setObject("flg_pos_loc",flgPosLoc);
		paramsMap.setObject("flg_add_pos",flgAddPos);
		paramsMap = iteratorFileContent(paramsMap,posContentList,fileContentList,lines);
		jbCnt = paramsMap.getInt("jb_cnt");
		flgAddLoc = paramsMap.getObject("flg_add_loc", Boolean.class);
		flgFx = paramsMap.getObject("flg_fx", Boolean.class);
		flgPosLoc = paramsMap.getObject("flg_pos_loc", Boolean.class);
		flgAddPos = paramsMap.getObject("flg_add_pos", Boolean.class);
		
		String model = getSmtModelPro();
		// A count still 0 after the file pass is replaced by joined_board, but only for the LX_2
		// model or when is_prod_joinqty is "y"; e.g. no count line, is_prod_joinqty "y" and
		// joined_board 4 gives four copies of each placement.
		boolean tmpBool = jbCnt == 0
				&& (StringUtils.equalsIgnoreCase(model, JukiSmtModelProEnum.JUKI_JUKI_LX_2.getSmtModelPro())
						|| StringUtils.equalsIgnoreCase(getProPrmIsProdJoinqty(), "y"));
		if (tmpBool) {
			int joinedBoard = getBaseDataRow().getInt("joined_board");
			jbCnt = joinedBoard;
		}
		
		//电路数仍为0时按1处理
		int fileCntListSize = fileContentList.size();
		// Every placement row is copied jbCnt times, so a count of 0 would drop all placements.
		if (jbCnt == 0) {
			jbCnt = 1;
		}
		// Row 0 of fileContentList is the header, so the list must be non-empty before its columns
		// are looked up.
		if (fileContentList.size() > 0) {
			iteratorFileContentListToAddDsLocDto(jbCnt,fileContentList,dsLocDtoList,errorMsgList);
		}
		
		int posIdx = -1;
		int mtrlIdx = -1;

		int posIdx2 = -1;
		int mtrlIdx2 = -1;
		
		// -1 marks a column not found; the feeder header scan fills these in.
		DataRow pamMap = DataRowImpl.create();
		pamMap.setObject("pos_idx",posIdx);
		pamMap.setObject("pos_idx2",posIdx2);
		pamMap.setObject("mtrl_idx",mtrlIdx);
		pamMap.setObject("mtrl_idx2",mtrlIdx2);
		if (posContentList.size() > 0) {
			pamMap = iteratorPosContentToChangePosIdxOrMtrlIdx(pamMap,posContentList);
		}
		posIdx = pamMap.getInt("pos_idx");
		posIdx2 = pamMap.getInt("pos_idx2");
		mtrlIdx = pamMap.getInt("mtrl_idx");
		mtrlIdx2 = pamMap.getInt("mtrl_idx2");
		
		// The second feeder and material columns are read one token left of their header position,
		// e.g. a second "孔号" at header index 5 is read from token 4 of each data row; a column not
		// found becomes -2 and still fails the later > -1 test.
		mtrlIdx2 -= 1;
		posIdx2 -= 1;

		// Feeder entries are built only when both a position and a material column were found in
		// the feeder header.
		if (posIdx > -1 && mtrlIdx > -1) {
			iteratorPosContentToAddDsMtrlDto(posIdx,posIdx2,mtrlIdx,mtrlIdx2,dsMtrlDtoList,posContentList);
		}
		
		// Per-material counts of feeder entries here and placements below drive how placements are
		// split among feeders.
		Map<String, Long> mtrlCnMap = dsMtrlDtoList.stream()
				.collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode, Collectors.counting()));
				
		Map<String, Long> locCnMap = dsLocDtoList.stream()
				.collect(Collectors.groupingBy(DsLocDto::getMtrlCode, Collectors.counting()));
		
		// Placements matched here get their pos code, feeder description and pos type; the output
		// step then drops any row whose pos code is empty.
		iteratorMtrlCnMapToUpdate(dsMtrlDtoList,dsLocDtoList,locCnMap,mtrlCnMap);
		
		iteratorDsLocDtoToAddResultForm(dsLocDtoList,resultFormList);
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		return result;
	}
	
	/**
	 * Walks the trimmed lines as a small state machine: a line starting "编号" or "No." (for FX,
	 * "编号" only after the "< 贴片数据:输入顺序 >" marker) opens the placement section, and a line starting
	 * "Pos." or "孔号" (for FX, "孔位置" after the "< 送料器设置" marker) opens the feeder section and
	 * closes the placement one. Following lines go to whichever section is open. The else-if order
	 * matters: a line containing "电路数" or "合计" is read as a count and never added to either list,
	 * whatever section is open.
	 */
	private DataRow iteratorFileContent(DataRow paramMap,List<String> posContentList,List<String> fileContentList,List<String> lines) {
		debug("method:[{}] begin","iteratorFileContent");
		int jbCnt = paramMap.getInt("jb_cnt");
		boolean flgAddLoc = paramMap.getObject("flg_add_loc",Boolean.class);
		boolean flgFx = paramMap.getObject("flg_fx",Boolean.class);
		boolean flgPosLoc = paramMap.getObject("flg_pos_loc",Boolean.class);
		boolean flgAddPos = paramMap.getObject("flg_add_pos",Boolean.class);
		String model = getSmtModelPro();
		for(int i = 0;i < lines.size();i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			
			// A blank line ends the feeder table so later lines are not parsed as feeder rows; the
			// placement table stays open.
			if(StringUtils.isEmpty(rowData)) {
				flgAddPos = false;
				paramMap.setObject("flg_add_pos",flgAddPos);
			}else if(StringUtils.containsIgnoreCase(rowData,"电路数")) {
				// E.g. "电路数 2" leaves "2" and sets the count to 2; a non-integer remainder leaves
				// the count unchanged.
				rowData = StringUtils.replace(rowData,"电路数","").trim();
				if(CoreUtils.isInteger(rowData)) {
					jbCnt = Integer.parseInt(rowData);
					paramMap.setObject("jb_cnt",jbCnt);
				}
			}else if(StringUtils.containsIgnoreCase(rowData,"合计")) {
				rowData = StringUtils.trimToEmpty(StringUtils.replace(rowData,"合计",""));
				if(CoreUtils.isInteger(rowData)) {
					jbCnt = Integer.parseInt(rowData);
					paramMap.setObject("jb_cnt",jbCnt);
				}
			}else if(StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro())
					&& StringUtils.startsWithIgnoreCase(rowData,"< 贴片数据:输入顺序 >")){
				flgFx = true;
				paramMap.setObject("flg_fx",flgFx);					
			}else if((StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro()) 
					&& flgFx && StringUtils.startsWithIgnoreCase(rowData,"编号"))
					|| (!StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro()) 
							&& StringUtils.startsWithAny(rowData,"编号","No."))) {
				flgAddLoc = true;
				paramMap.setObject("flg_add_loc",flgAddLoc);
				flgAddPos = false;
				paramMap.setObject("flg_add_pos",flgAddPos);
				// The placement header starts fileContentList; the literal "name" is removed and
				// whitespace runs collapsed before it is later split into columns.
				rowData = StringUtils.remove(rowData, "name").replaceAll("\\s+", " ");
				fileContentList.add(rowData);
			}else if(StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro())
					&& StringUtils.startsWithIgnoreCase(rowData,"< 送料器设置")) {
				flgPosLoc = true;
				paramMap.setObject("flg_pos_loc",flgPosLoc);	
			}else {
				if((StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro()) 
						&& flgPosLoc && StringUtils.startsWithIgnoreCase(rowData, "孔位置"))
						|| (!StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro()) 
								&& StringUtils.startsWithAny(rowData,"Pos.","孔号"))) {
					// The feeder header closes the placement section; because flgAddPos is now
					// true, the branch below appends the header to posContentList a second time
					// after its own normalisation.
					flgAddLoc = false;
					paramMap.setObject("flg_add_loc",flgAddLoc);
					flgAddPos = true;
					paramMap.setObject("flg_add_pos",flgAddPos);
					rowData = rowData.replaceAll("\\s+", " ");
					posContentList.add(rowData);							
				}
				
				if(flgAddLoc) {
					rowData = rowData.replaceAll("\\s+", " ");
					fileContentList.add(rowData);
				}else if(flgAddPos) {
					// Feeder rows join a bank letter to the number after it and a dash to the
					// digit after it, e.g. "F 12" becomes "F12" and "H- 3" becomes "H-3"; for FX
					// with is_pos_fillzero "y" the dash gap becomes a 0 instead, giving "H-03".
					rowData = rowData.replaceAll("F\\s+", "F");
					rowData = rowData.replaceAll("H\\s+", "H");
					rowData = rowData.replaceAll("R\\s+", "R");
					String isPosFillzero = getProPrmisPosFillzero();
					if(StringUtils.equalsIgnoreCase(model,JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro())
							&& StringUtils.equalsIgnoreCase(isPosFillzero,"y")){
						rowData = rowData.replaceAll("- ","-0").replaceAll("-0\\s+","-0");
					}else {
						rowData = rowData.replaceAll("-\\s+","-");
					}
					rowData = rowData.replaceAll("\\s+"," ");
					posContentList.add(rowData);
				}else if(StringUtils.containsIgnoreCase(rowData,"Total No")) {
					rowData = StringUtils.remove(rowData,"Total No.").trim();
					if(CoreUtils.isInteger(rowData)) {
						jbCnt = Integer.parseInt(rowData);
					}else {
						jbCnt = 0;
					}
					paramMap.setObject("jb_cnt",jbCnt);
				}
			}
		}
		debug("method:[{}] complete","iteratorFileContent");
		return paramMap;
	}
	
	/**
	 * Builds placement entries from fileContentList using columns found by label in its header
	 * row; when any lookup returns -1, one SMT0841 error per missing column is added and no
	 * placements are built. Each data row is copied jbCnt times, so with a count of 3 one row
	 * yields three identical placements, one per circuit.
	 */
	private void iteratorFileContentListToAddDsLocDto(int jbCnt,List<String> fileContentList,List<DsLocDto> dsLocDtoList,List<DataRow> errorMsgList) {
		debug("method:[{}] begin","iteratorFileContentListToAddDsLocDto");
		String row0 = StringUtils.trimToEmpty(fileContentList.get(0));
		String[] arrTitle = row0.split("\\s+");
		int xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle,"X");
		int yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle,"Y");
		// Each label helper returns a one-entry map from the labels tried to the index found, so
		// the map gives both the index and, on failure, the error text.
		Map<String,Integer> locIdxMap = getLocIdxByProrityFromHeightToLow(arrTitle);
		int locIdx = getValue(locIdxMap);
		Map<String,Integer> rIdxMap = getRidxByProrityFromHeightToLow(arrTitle);
		int rIdx = getValue(rIdxMap);
		Map<String,Integer> mtrlIdxMap = getMtrlIdxByProrityFromHeightToLow(arrTitle);
		int mtrlIdx = getValue(mtrlIdxMap);
		Map<String,Integer> skipIdxMap = getSkipIdxByProrityFromHeightToLow(arrTitle);
		int skipIdx = getValue(skipIdxMap);
		
		// Keys are label texts, so the groups cannot overwrite each other and checkIndex reports
		// each missing column under its own labels.
		Map<String,Integer> checkMap = new HashMap<>(16);
		checkMap.put("X",xIdx);
		checkMap.put("Y",yIdx);
		checkMap.putAll(locIdxMap);
		checkMap.putAll(rIdxMap);
		checkMap.putAll(mtrlIdxMap);
		checkMap.putAll(skipIdxMap);
		
		List<DataRow> tmpErrList = checkIndex(checkMap);
		if(null != tmpErrList && tmpErrList.size() > 0) {
			errorMsgList.addAll(tmpErrList);
			return;
		}
		
		for(int i = 1 ;i < fileContentList.size();i ++){
			String lstValue = StringUtils.trimToEmpty(fileContentList.get(i));
			debug("rowIdx:[{}],lstValue:[{}]",i,lstValue);
			String[] arr = lstValue.split("\\s+");
			String arr0Str = arr[0];
			int arr0Int = 0;
			if(CoreUtils.isInteger(arr0Str)) {
				arr0Int = Integer.parseInt(arr0Str);
			}
			// Repeated header lines are skipped, and a first token that is not an integer counts
			// as 0 and fails the > 0 test, so only numbered rows become placements.
			boolean tmpBool = !StringUtils.equalsIgnoreCase(arr0Str,"No.")
					&& !StringUtils.equalsIgnoreCase(arr0Str,"编号")
					&& arr0Int > 0;
			
			if (tmpBool) {
				for (int k = 0; k < jbCnt; k++) {
					DsLocDto dsLocDto = new DsLocDto();
					dsLocDto.setMtrlCode(arr[mtrlIdx]);
					dsLocDto.setPointLoc(arr[locIdx]);
					dsLocDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx],BigDecimal.ZERO));
					dsLocDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx],BigDecimal.ZERO));
					dsLocDto.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx],BigDecimal.ZERO));
					
					String skipIdxStr = arr[skipIdx];
					// Only "No" or "否" (case-insensitive) in the skip column mark the placement as
					// not skipped; any other value gives "y".
					if(!StringUtils.equalsIgnoreCase(skipIdxStr,"No")
							&& !StringUtils.equalsIgnoreCase(skipIdxStr,"否")){
						dsLocDto.setIsSkip("y");
					}else{
						dsLocDto.setIsSkip("n");
					}
					dsLocDtoList.add(dsLocDto);
				}
			}
		}
		debug("method:[{}] complete","iteratorFileContentListToAddDsLocDto");
	}
	
	/**
	 * Tries "贴片ID", then "CompID", then "元件ID"; the key records every label tried joined with "/",
	 * e.g. "贴片ID/CompID/元件ID" when none matched, and the value is the index or -1.
	 */
	private Map<String,Integer> getLocIdxByProrityFromHeightToLow(String[] arr){
		Map<String,Integer> resultMap = new HashMap<>(16);
		int locIdx = -1;
		StringBuffer sb = new StringBuffer();
		String str1 = "贴片ID";
		sb.append(str1);
		locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str1);
		if(locIdx == -1) {
			String str2 = "CompID";
			sb.append("/").append(str2);
			locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, str2);
		}
		if(locIdx == -1) {
			String str3 = "元件ID";
			sb.append("/").append(str3);
			locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, str3);
		}
		resultMap.put(sb.toString(), locIdx);
		return resultMap;
	}
	
	/**
	 * Same fallback scheme for the angle column: "角度", then "Angle".
	 */
	private Map<String,Integer> getRidxByProrityFromHeightToLow(String[] arr){
		Map<String,Integer> resultMap = new HashMap<>(16);
		int rIdx = -1;
		StringBuffer sb = new StringBuffer();
		String str1 = "角度";
		sb.append(str1);
		rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str1);
		if(rIdx == -1) {
			String str2 = "Angle";
			sb.append("/").append(str2);
			rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,"Angle");
		}
		resultMap.put(sb.toString(), rIdx);
		return resultMap;
	}
	
	/**
	 * Same scheme for the material column, but the tried labels are appended with no separator, so
	 * a full miss gives the key "元件名元件名称Compo".
	 */
	private Map<String,Integer> getMtrlIdxByProrityFromHeightToLow(String[] arr){
		Map<String,Integer> resultMap = new HashMap<>(16);
		int mtrlIdx = -1;
		StringBuffer sb = new StringBuffer();
		String str1 = "元件名";
		sb.append(str1);
		mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str1);
		if(mtrlIdx == -1) {
			String str2 = "元件名称";
			sb.append(str2);
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str2);
		}
		if(mtrlIdx == -1) {
			String str3 = "Compo";
			sb.append(str3);
			mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str3);
		}
		resultMap.put(sb.toString(),mtrlIdx);
		
		return resultMap;
	}
	
	/**
	 * Skip column lookup: "Skip", then "跳过", then "忽略", with the tried labels concatenated without
	 * a separator in the key.
	 */
	private Map<String,Integer> getSkipIdxByProrityFromHeightToLow(String[] arr){
		Map<String,Integer> resultMap = new HashMap<>(16);
		int skIpIdx = -1;
		StringBuffer sb = new StringBuffer();
		String str1 = "Skip";
		sb.append(str1);
		skIpIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str1);
		if(skIpIdx == -1) {
			String str2 = "跳过";
			sb.append(str2);
			skIpIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str2);
		}
		if(skIpIdx == -1) {
			String str3 = "忽略";
			sb.append(str3);
			skIpIdx = SmtPgmAnalysisUtil.getColumnIndex(arr,str3);
		}
		resultMap.put(sb.toString(), skIpIdx);
		return resultMap;
	}
	
	/**
	 * Scans the feeder header once: the first position label ("孔号", "Pos.", "孔位置") sets pos_idx
	 * and any later one overwrites pos_idx2, and material labels fill mtrl_idx and mtrl_idx2 the
	 * same way, so a header with two feeder blocks side by side yields two column pairs. Each
	 * token must equal a label exactly, ignoring case.
	 */
	private DataRow iteratorPosContentToChangePosIdxOrMtrlIdx(DataRow pamMap,List<String> posContentList) {
		debug("method:[{}] begin","iteratorPosContentToChangePosIdxOrMtrlIdx");
		int posIdx = pamMap.getInt("pos_idx");
		int posIdx2 = pamMap.getInt("pos_idx2");
		int mtrlIdx = pamMap.getInt("mtrl_idx");
		int mtrlIdx2 = pamMap.getInt("mtrl_idx2");
		
		String[] arr = StringUtils.trimToEmpty(posContentList.get(0)).split("\\s+");
		for(int arrIdx = 0;arrIdx < arr.length;arrIdx++) {
			String arrValue = arr[arrIdx];
			
			boolean anyMatch = Stream.of("孔号","Pos.","孔位置")
					.anyMatch(x-> StringUtils.equalsIgnoreCase(x, arrValue));
			if(anyMatch) {
				if(posIdx == -1) {
					posIdx = arrIdx;
				}else {
					posIdx2 = arrIdx;
				}
			}else {
				anyMatch = Stream.of("元件名","Component","元件名称")
						.anyMatch(x -> StringUtils.equalsIgnoreCase(x, arrValue));
				if(anyMatch) {
					if(mtrlIdx == -1) {
						mtrlIdx = arrIdx;
					}else {
						mtrlIdx2 = arrIdx;
					}
				}
			}
		}
		pamMap.setObject("pos_idx",posIdx);
		pamMap.setObject("pos_idx2",posIdx2);
		pamMap.setObject("mtrl_idx",mtrlIdx);
		pamMap.setObject("mtrl_idx2",mtrlIdx2);
		debug("method:[{}] complete","iteratorPosContentToChangePosIdxOrMtrlIdx");
		return pamMap;
	}
	
	/**
	 * Turns each feeder data row into one DsMtrlDto, plus a second when the row also carries the
	 * second column pair; position codes starting "H-" get pos type 2, all others 1.
	 */
	private void iteratorPosContentToAddDsMtrlDto(int posIdx,int posIdx2,int mtrlIdx,int mtrlIdx2,List<DsMtrlDto> dsMtrlDtoList,List<String> posContentList) {
		debug("method:[{}] begin","iteratorPosContentToAddDsMtrlDto");
		for(int i = 1;i < posContentList.size();i ++) {
			String rowData = StringUtils.trimToEmpty(posContentList.get(i));
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			String[] arr = rowData.split("\\s+");
			
			// Copies of the header starting "Pos." or "孔号", such as the one iteratorFileContent
			// adds right after the first, are not data; rows with fewer than two tokens are
			// skipped too.
			boolean match = Stream.of("Pos.","孔号").noneMatch(x -> StringUtils.equalsIgnoreCase(x, arr[0]));
			if(match) {
				if(arr.length < 2) {
					continue;
				}
				DsMtrlDto dsMtrlDto = new DsMtrlDto();
				dsMtrlDto.setMtrlCode(arr[mtrlIdx]);
				dsMtrlDto.setPosCode(arr[posIdx]);
				
				if(StringUtils.startsWithIgnoreCase(arr[posIdx],"H-")) {
					dsMtrlDto.setPosType(2);
				}else {
					dsMtrlDto.setPosType(1);
				}
				dsMtrlDtoList.add(dsMtrlDto);
				
				// The second pair is read only when both columns exist and the row reaches the
				// larger index, e.g. indexes 3 and 4 need at least 5 tokens.
				int max = IntStream.of(posIdx2,mtrlIdx2).max().getAsInt();
				if(posIdx2 > -1 && mtrlIdx2 > -1 && arr.length > max) {
					DsMtrlDto dsMtrlDto2 = new DsMtrlDto();
					dsMtrlDto2.setMtrlCode(arr[mtrlIdx2]);
					dsMtrlDto2.setPosCode(arr[posIdx2]);
					if(StringUtils.startsWithIgnoreCase(arr[posIdx2],"H-")) {
						dsMtrlDto2.setPosType(2);
					}else {
						dsMtrlDto2.setPosType(1);
					}
					dsMtrlDtoList.add(dsMtrlDto2);
				}
			}	
		}
		debug("method:[{}] complete","iteratorPosContentToAddDsMtrlDto");
	}
	
	/**
	 * For each material, spreads its placements over its feeder entries in list order: k =
	 * floor(placements / feeders), at least 1, and each feeder in turn takes the next k
	 * placements. Placements the loop does not reach take the material's last feeder entry. E.g. 5
	 * placements and 2 feeders give k = 2: feeder 0 gets placements 0-1, feeder 1 gets 2-3, and
	 * placement 4 also gets feeder 1; 2 placements and 3 feeders give k = 1, so the third feeder
	 * gets none.
	 */
	private void iteratorMtrlCnMapToUpdate(List<DsMtrlDto> dsMtrlDtoList,List<DsLocDto> dsLocDtoList,Map<String,Long> locCnMap,Map<String,Long> mtrlCnMap) {
		debug("method:[{}] begin","iteratorMtrlCnMapToUpdate");
		for(Map.Entry<String,Long> entry : mtrlCnMap.entrySet()) {
			String aMtrlCode = entry.getKey();
			Long aMtrlCn = entry.getValue();	
			List<DsMtrlDto> subDsMtrlDtoList = dsMtrlDtoList.stream()
					.filter(x -> StringUtils.equals(x.getMtrlCode(), aMtrlCode))
					.collect(Collectors.toList());
			
			List<DsLocDto> subDsLocDtoList = dsLocDtoList.stream()
					.filter(x -> StringUtils.equals(x.getMtrlCode(), aMtrlCode))
					.collect(Collectors.toList());
			
			// Materials with feeders but no placements are skipped, which also ensures locCnMap
			// holds the key before its count is unboxed.
			if(subDsMtrlDtoList.isEmpty() || subDsLocDtoList.isEmpty()) {
				continue;
			}
			
			long aPosCnLong = locCnMap.get(aMtrlCode);
			BigDecimal aMtrlCnDecimal = new BigDecimal(aMtrlCn + "");
			BigDecimal aPosCnDecimal = new BigDecimal(aPosCnLong + "");
			 
			BigDecimal kDecimal = NumberUtils.divide(aPosCnDecimal,aMtrlCnDecimal,0,RoundingMode.DOWN);
			if(kDecimal.compareTo(BigDecimal.ZERO) == 0) {
				kDecimal = BigDecimal.ONE;
			}
			aPosCnDecimal.intValue();
			int k = kDecimal.intValue();
			
			DsMtrlDto subDsMtrlDto = null;
			int outterTmp = 0;
			int innerTmp = 0;
			for(int j = 0;j <= (aMtrlCn - 1);j ++) {
				if(outterTmp > subDsMtrlDtoList.size() - 1) {
					outterTmp = subDsMtrlDtoList.size() - 1;
				}
				subDsMtrlDto = subDsMtrlDtoList.get(outterTmp);
				// innerTmp carries across feeders so each placement is assigned once, and the
				// bound stops the loop when placements run out before feeders do.
				for(int h = 0;h <= (k-1) && innerTmp < subDsLocDtoList.size();h ++) {
					DsLocDto subDsLocDto = subDsLocDtoList.get(innerTmp);
					syncDs(subDsLocDto, subDsMtrlDto);
					// The mark lets the pass below find placements the quota loop did not reach.
					subDsLocDto.setHasChange(true);
					innerTmp ++;
				}	
				outterTmp ++;
			}
			
			DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
			List<DsLocDto> tmpList = subDsLocDtoList.stream()
					.filter(x -> !x.getHasChange())
					.collect(Collectors.toList());
			tmpList.forEach(x->{
				if(null != subDsMtrlDtoFinal) {
					syncDs(x,subDsMtrlDtoFinal);
				}
			});
		}
		debug("method:[{}] complete","iteratorMtrlCnMapToUpdate");
	}
	
	/**
	 * Emits one result row per placement that has a pos code, deriving sub_code from the pos code
	 * prefix and fixing verb_code at "0".
	 */
	private void iteratorDsLocDtoToAddResultForm(List<DsLocDto> dsLocDtoList,List<DataRow> resultFormList) {
		debug("method:[{}] begin","iteratorDsLocDtoToAddResultForm");
		String isPosFillzero = getProPrmisPosFillzero();  
		String devCode = getCurrentPlDevRow().getString("dev_code");
		
		for(DsLocDto dsLocDto : dsLocDtoList) {
			String aPosCode = dsLocDto.getPosCode();
			String aMtrlCode = dsLocDto.getMtrlCode();
			
			if(StringUtils.isEmpty(aPosCode)) {
				continue;
			}
			String aSubCode = "1";
			// With is_pos_fillzero "y" a dash followed by a space gets a 0, e.g. "F- 5" becomes
			// "F-05".
			if(StringUtils.equalsIgnoreCase(isPosFillzero,"y")) {
				aPosCode = StringUtils.replace(aPosCode,"- ","-0");
			}
			
			// Two-letter prefixes are tested before single letters, so "RF-1" gives 3 rather than
			// the 2 a leading "R" would give; "LF" gives 1, "LR" 2, "RR" 4, other "F" 1, other "R"
			// or "H" 2, anything else 1.
			String aStr = StringUtils.left(aPosCode,2);
			if(StringUtils.equalsIgnoreCase(aStr,"LF")) {
				aSubCode = "1";
			}else if(StringUtils.equalsIgnoreCase(aStr,"LR")) {
				aSubCode = "2";
			}else if(StringUtils.equalsIgnoreCase(aStr,"RF")) {
				aSubCode = "3";
			}else if (StringUtils.equalsIgnoreCase(aStr,"RR")) {
				aSubCode = "4";
			}else if (StringUtils.equalsIgnoreCase(StringUtils.left(aStr,1),"F")) {
				aSubCode = "1";
			}else if(StringUtils.equalsIgnoreCase(StringUtils.left(aStr,1),"R") 
					|| StringUtils.equalsIgnoreCase(StringUtils.left(aStr,1),"H")){
				aSubCode = "2";
			}else{
				aSubCode = "1";
			}
			
			// A material code with a bracket is cut before it, e.g. "A1(B)" becomes "A1".
			if(StringUtils.containsIgnoreCase(aMtrlCode,"(")) {
				aMtrlCode = StringUtils.substringBefore(aMtrlCode,"(");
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
			resultForm.setObject("verb_code","0");
			
			// dosage is 1 when the placement has a point_loc value, else 0.
			resultForm.setObject("dosage",resultForm.existsAndNotEmpty("point_loc")
					? BigDecimal.ONE : BigDecimal.ZERO);
			resultFormList.add(resultForm);
		}
		debug("method:[{}] complete","iteratorDsLocDtoToAddResultForm");
	}
	
	/**
	 * Returns one SMT0841 error per entry whose index is -1, with the label key as the message
	 * argument; an empty list means every column was found.
	 */
	private List<DataRow> checkIndex(Map<String,Integer> checkMap){
		List<DataRow> tmpErrList = new ArrayList<>();
		
		for(Map.Entry<String,Integer> entry : checkMap.entrySet()) {
			String key = entry.getKey();
			int value = entry.getValue();
			if(value == -1) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0841", key);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0841");
				errRow.setObject("msg",errMsg);
				tmpErrList.add(errRow);
			}
		}
		return tmpErrList;
	}
	
	/**
	 * Returns the value of the last entry iterated, or -1 for an empty map; the label helpers
	 * always build one-entry maps, so this is that entry's index.
	 */
	private int getValue(Map<String,Integer> map) {
		int index = -1;
		Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
		for(Map.Entry<String,Integer> entry : entrySet) {
			index = entry.getValue();
		}
		return index;
	}
	
	/**
	 * Adds SMT0855 when devices are set up for the SPRO003 analysis but the current device is not
	 * among them, and SMT0854 (device, dmd code and analysis name) when none are; a null device
	 * table adds nothing and parsing goes on.
	 */
	private void proDevCodeIsOk(List<DataRow> errorMsgList){
		DataRow currentDsDevRow = getCurrentPlDevRow();
		String devCode = currentDsDevRow.getString("dev_code");
		String dmdCode = currentDsDevRow.getString("dmd_code");
		
		DataTable dsDevRowList = getPlDevTable();
		if(null == dsDevRowList) {
			return;
		}
		List<DataRow> dsDevList = dsDevRowList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"),"SPRO003"))
				.collect(Collectors.toList());
		if(null != dsDevList && dsDevList.size() > 0) {
			boolean anyMatch = dsDevList.stream()
					.anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"),devCode));
			if(!anyMatch) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0855",devCode);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code","SMT0855");
				errRow.setObject("msg",errMsg);
				errorMsgList.add(errRow);
				return;
			}
			return ;
		}
		String spro003Name = this.messageHelper.get("pro_ana_id.SPRO003");
		String errMsg = this.messageHelper.getAsFormat("smt.msg.0854", devCode,dmdCode,spro003Name);
		DataRow errRow = DataRowImpl.create();
		errRow.setObject("msg_code", "SMT0854");
		errRow.setObject("msg", errMsg);
		errorMsgList.add(errRow);
	}
	
	/**
	 * Copies feeder position, feeder description and pos type from a feeder entry onto a
	 * placement; its material and coordinates stay its own.
	 */
	private void syncDs(DsLocDto dsLocDto,DsMtrlDto dsMtrlDto) {
		dsLocDto.setPosCode(dsMtrlDto.getPosCode());
		dsLocDto.setFedDesc(dsMtrlDto.getFedDesc());
		dsLocDto.setPosType(dsMtrlDto.getPosType());
	}
	
	/**
	 * 获取当前设备的加工参数
	 * @return DataRow
	 */
	private DataRow getProPrm() {
		// The parameter getters below read strings from this row and return "" when a key is
		// absent or empty, so equalsIgnoreCase tests against them are then false.
		return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}
	
	/**
	 * 获取加工参数中的SMT机型
	 * @return
	 */
	private String getSmtModelPro() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
	}
	
	/**
	 * 是否按产品连板数生成程序
	 * @return
	 */
	private String getProPrmIsProdJoinqty() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("is_prod_joinqty") ? proPrm.getString("is_prod_joinqty") : "";
	}
	
	/**
	 * "y" makes a dash followed by a space in position codes become dash-zero, in FX feeder rows
	 * and again at output.
	 */
	private String getProPrmisPosFillzero() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("is_pos_fillzero") ? proPrm.getString("is_pos_fillzero") : "";
	}
	
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}
	
	/**
	 * Logs at debug level only when it is enabled; the parsing methods log each row index and row
	 * text as they walk the lists.
	 */
	private void debug(String str,Object ...params) {
		if(this.logger.isDebugEnabled()) {
			this.logger.debug(str, params);
		}
	}

}
