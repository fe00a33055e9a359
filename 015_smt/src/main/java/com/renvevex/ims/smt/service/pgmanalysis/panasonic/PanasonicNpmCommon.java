/*
 * Turns a text attachment made of bracketed sections ([LotNames], [PartsData], [TrayData],
 * [FeederData], [StockData], [PositionData<1>], [PositionData<2>]) into DTO lists.
 * npmCommonAnalysisMethod decodes the bytes into lines and handles each section in a fixed order.
 * For each section it finds the header line, reads the next line as a whitespace-separated title
 * row and resolves column positions by name. It then reads data rows until a blank line or the
 * next "[" header. Tray and feeder rows only update part DTOs already built from PartsData, so
 * PartsData must run first. Problems are collected as formatted messages in one shared list; only
 * a failure to decode the attachment throws.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsDevDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPositionDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsStockDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields hold only a logger and helpers taken from the context, so each call to
 * npmCommonAnalysisMethod builds its own lists and result and nothing carries over between calls.
 */
public class PanasonicNpmCommon {

	/**
	 * Every debug call below is wrapped in isDebugEnabled, so the argument arrays are not built
	 * when debug logging is off.
	 */
	private Logger logger = LoggerFactory.getLogger(PanasonicNpmCommon.class);
	
	/**
	 * Kept for the lifetime of the instance; the two helpers below are read from it once in the
	 * constructor.
	 */
	private AppBeanContext appBeanContext;
    /**
     * Formats the smt.msg.* keys into the error strings that are collected in the error list.
     */
    private MessageHelper messageHelper;
    /**
     * Used only to check that the required entries of the input row are present before parsing.
     */
    private CheckHelper checkHelper;

    
    /**
     * 错误信息Key
     */
    public static final String KEY_ERROR_MSG_LIST = "error_msg_list";
    /**
     * CdsDev DTO 列表key
     */
    public static final String KEY_CDS_DEV_LIST = "cds_dev_dto_list";
	/**
	 * CdsPart DTO 列表key
	 */
	public static final String KEY_CDS_PART_LIST = "cds_part_dto_list";
	 /**
     * CdsPosition DTO key
     */
    public static final String KEY_CDS_POSITION_LIST= "cds_position_dto_list";
    /**
     * CdsStock DTO key
     */
    public static final String KEY_CDS_STOCK_LIST = "cds_stock_dto_list";
    /**
     * CdsPosition2 DTO key
     */
    public static final String KEY_CDS_POSITION2_LIST = "cds_position_dto2_list";
	
	
	/**
     * // 初始化构造函数
     * @param appBeanContext
     */
    public PanasonicNpmCommon(AppBeanContext appBeanContext) {
        // The context must be non-null, because its getters are called right away; a null context
        // fails here with a NullPointerException rather than later.
        this.appBeanContext = appBeanContext;
        messageHelper = appBeanContext.getMessageHelper();
        checkHelper = appBeanContext.getCheckHelper();
    }
 
    
    
    /**
     * npm common analysis method
     * @param paramMap
     *            参数，结构单行map
     *            <li/>--- {int} bom_side：面，1为top，其他为bot；
     *            <li/>---- {Blob} att_data：附件byte[]；
     *            <li/>---- {Map} pro_prm：工程参数，结构单行map；
     *            <li/>---- {String} [encode_code]：编码方式，默认为UTF-8；
     * @return DataRow resultMap ，结构单行map
     *         <li/>{List<String>} error_msg_list：错误信息;
     *           <li/>{List<CdsDevDto>} cds_dev_dto_list：CDS_DEV DTO列表;
     *           <li/>{List<CdsPartDto>} cds_part_dto_list：CDS_PART DTO列表;
     *           <li/>{List<CdsPositionDto>} cds_position_dto_list：CDS_POSITION DTO列表;
     *           <li/>{List<CdsStockDto>} cds_stock_dto_list：CDS_STOCK DTO列表;
     *           <li/>{List<CdsPositionDto>} cds_position_dto2_list：PositionData<2> DTO列表;
     */
    public DataRow npmCommonAnalysisMethod(DataRow paramMap) {
    	// 参数
        checkHelper.checkParams(paramMap, new String[] { "bom_side", "att_data", "pro_prm" }, 5);

        // All six lists are created and stored in the map before any parsing, so the caller always
        // gets every key, even when a section is missing or rejected; the parsers fill these same
        // list objects in place.
        DataRow resultMap = DataRowImpl.create();
        // A side of 1 selects the top-side string in LotNames matching, any other non-zero value
        // selects the bottom side, and 0 skips the LotNames step entirely.
        int bomSide = paramMap.getInt("bom_side");
        byte[] attData = paramMap.getBytes("att_data");
        DataRow proPrm = paramMap.getObject("pro_prm", DataRow.class);
        // encode_code is used only when present and non-empty; otherwise the charset name of UTF-8
        // is used.
        String charsetStr = paramMap.existsAndNotEmpty("encode_code") ? 
        		paramMap.getString("encode_code") : StandardCharsets.UTF_8.toString();
        
        // 初始化 错误信息列表 和 DTO 列表
        List<String> errorMsgList = new ArrayList<>();
        List<CdsDevDto> cdsDevDtoList = new ArrayList<>();
        List<CdsPartDto> cdsPartDtoList = new ArrayList<>();
        List<CdsPositionDto> cdsPositionDtoList = new ArrayList<>();
        List<CdsStockDto> cdsStockDtoList = new ArrayList<>();
        List<CdsPositionDto> cdsPositionDto2List = new ArrayList<>();
        
        resultMap.setObject(KEY_ERROR_MSG_LIST, errorMsgList);
        resultMap.setObject(KEY_CDS_DEV_LIST, cdsDevDtoList);
        resultMap.setObject(KEY_CDS_PART_LIST, cdsPartDtoList);
        resultMap.setObject(KEY_CDS_POSITION_LIST, cdsPositionDtoList);
        resultMap.setObject(KEY_CDS_STOCK_LIST, cdsStockDtoList);
        resultMap.setObject(KEY_CDS_POSITION2_LIST, cdsPositionDto2List);
        
        // rows stays -1 when the attachment yields no lines; every section guard below compares
        // against rows - 1, so with -1 no section is parsed.
        int rowIdx = -1;
        int idNumIdx = -1;
        int rows = -1;
        List<String> lines = null;
        try {
			// Charset.forName throws for an unknown or illegal charset name, and decoding can also
			// fail; both cases are rethrown as BusinessException, which is the only exception path
			// in this method.
			lines = TextFileUtils.readLines(attData, Charset.forName(charsetStr));
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(),e);
		}
        // A null or empty line list leaves rows at -1.
        if (null != lines && lines.size() > 0) {
        	rows = lines.size();
        }
        if(logger.isDebugEnabled()) {
        	logger.debug("rows:[{}]", rows);
        }
        
        // The empty string means "read both PositionData sections"; a LotNames match may replace
        // it with that row's LotNum value.
        String positionData = "";
        /* 1 */
        // 一面一代码 -> `[LotNames]` 段; bomSide == 1：topSide，否则：botSide
        // 判断工程参数的一面一代码是否y
        if (StringUtils.equalsIgnoreCase(getProPrmEenableOnesideImp(proPrm), "y") && bomSide !=0) {
			// Runs only when the project parameter enable_oneside_imp equals "y" (case ignored)
			// and the side is non-zero; rowIdx is passed in but overwritten inside, and the
			// returned value decides which PositionData sections are read.
			positionData = parseLotNames(bomSide,proPrm,rowIdx,positionData,errorMsgList,lines);
		}
        
        /* 2 */
        // 查询 零件机台资料 data 字段
        rowIdx = getPartsDataRowIndex(lines);
        // Requires a header plus a title row plus at least one further line. Example: with 10
        // lines and [PartsData] at index 7, 8 < 9 holds, so the title is at 8 and data starts at
        // 9; with the header at 8, 9 < 9 fails and the section is skipped.
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // 1.2 解析数据
        	parsePartsData(rowIdx,cdsPartDtoList,errorMsgList,lines);
        }
        
        /* 3 */
        // 查询 TrayData data 字段
        rowIdx = getTrayDataRowIndex(lines);
        // TrayData is handled after PartsData because it marks part DTOs that already exist; with
        // no PartsData it changes nothing.
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // 1.2 解析Tray data
            parseTrayData(rowIdx, cdsPartDtoList, errorMsgList, lines);
        }

        /* 4 */
        // 查询 FeederData data 字段
        rowIdx = getFeederDataRowIndex(lines);
        // FeederData runs after TrayData, so a part matched by both sections ends with the
        // feeder-derived type, which overwrites "TRAY".
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // 1.2 解析FeederData
            parseFeederData(rowIdx, cdsPartDtoList, errorMsgList, lines);
        }
        
        /* 5 */
        // 查询 StockData data 字段
        rowIdx = getStockDataRowInex(lines);
        // Stock rows go into their own list and do not depend on the part DTOs.
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // 1.2 解析StockData
            parseStockData(rowIdx,cdsStockDtoList,errorMsgList,lines);
        }

        /* 6 */
        // 查询 PositionData<1> data 字段
        if(Objects.equals(positionData, "") || Objects.equals(positionData, "1")) {
        	// Read when no LotNames match set positionData or when the match was "1"; any other
        	// LotNum value, for example "3", skips both PositionData sections.
        	rowIdx = getPositionData1RowIndex(lines);
            if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
                // 1.2 解析PositionData<1>
                parsePositionData1(rowIdx, cdsPositionDtoList, errorMsgList, lines);
            }
        }
        
        /* 7 */
        // 查询 PositionData<2> data 字段
        if(Objects.equals(positionData, "") || Objects.equals(positionData, "2")) {
        	// Read when positionData is empty or "2"; its rows go into a separate list and are
        	// merged into the main list below.
        	rowIdx = getPositionData2RowIndex(lines);
            if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
                // 1.2 解析PositionData<2>
            	parsePositionData2(rowIdx, cdsPositionDto2List, errorMsgList, lines);
            }
        }
        // 判断 cdsPositionDto2List 是否在 cdsPositionDtoList 中会导致 BOARD_CODE+POS_CODE+POINT_LOC 重复
        // 处理逻辑，cdsPositionDto2List 中的 BOARD_CODE+POS_CODE+POINT_LOC 没在 cdsPositionDtoList 中
        // 则将 cdsPositionDto2List 中的该记录放入 cdsPositionDtoList
        for (CdsPositionDto position2 : cdsPositionDto2List) {
        	// 重复的判断依据，将 BOARD_CODE + POS_CODE + POINT_LOC 拼在一起，进行比对
        	String tmp = position2.getBoardCode() + position2.getPosCode() + position2.getPointLoc();
        	// The key is plain string concatenation, so different field splits can give the same
        	// key (for example "1"+"23" and "12"+"3"), and a null field contributes the text
        	// "null".
        	if(logger.isDebugEnabled()) {
        		logger.debug("BOARD_CODE+POS_CODE+POINT_LOC:[{}]",tmp);
        	}
        	// A final copy is needed because the lambda below may only capture effectively final
        	// variables.
        	final String tmp2 = tmp;
        	// The list is searched again on each pass and grows as rows are added, so a second
        	// PositionData<2> row with an already added key is also skipped; the PositionData<2>
        	// list in the result still holds every row.
        	Optional<CdsPositionDto> findAny = cdsPositionDtoList
        			.parallelStream()
        			.filter(x -> Objects.equals(x.getBoardCode()+x.getPosCode()+x.getPointLoc(),tmp2))
        			.findAny();
        	// Only absent keys are appended; when a key already exists, the PositionData<1> row is
        	// kept and the PositionData<2> row is dropped from the main list.
        	if(!findAny.isPresent()) {
        		// cdsPositionDtoList 中没有相同记录
        		cdsPositionDtoList.add(position2);
        		if(logger.isDebugEnabled()) {
            		logger.debug("BOARD_CODE+POS_CODE+POINT_LOC:[{}] not in cdsPositionDto2List"
            				+ ",add CdsPositionDto2 to cdsPositionDtoList",tmp2);
            	}
        	}
		}
        
        // Callers should inspect error_msg_list: a non-empty list can come with partly filled DTO
        // lists, because most row-level problems add a message and keep parsing.
        return resultMap;
        
    }
    
    /**
     * 解析PositionData<2>
     * 
     * @param rowIdx
     * 			行索引
     * @param cdsPositionDto2List
     * 			cds_position_data<2> DTO列表
     * @param errorMsgList
     * 			错误信息列表
     * @param lines
     * 			数据行
     */
    private void parsePositionData2(int rowIdx, List<CdsPositionDto> cdsPositionDto2List, 
    		List<String> errorMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","parsePositionData2");
    	}
        // The header line itself is skipped; the line after it must be the title row that names
        // the columns.
        rowIdx = rowIdx + 1;
        String rowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        // Trimming first avoids an empty leading token, which would shift every column index by
        // one.
        String[] arr = rowData.split("\\s+");
        
        // -1 is the "not found" marker that validateColumnIndexInPartsData checks for.
        int idNumIdx = -1;
        int xIdx = -1;
        int yIdx = -1;
        int aIdx = -1;
        int headIdx = -1;
        int locIdx = -1;
        int boardCodeIdx = -1;
        int sideIdx = -1;
        int puIdx = -1;
        int partsIdx = -1;
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx:[{}]",rowIdx);
        	logger.debug("rowData:[{}]",rowData);
        }
        
        // Names match ignoring case; in this section "C" supplies the point location and "B" the
        // board code.
        idNumIdx = getColumnIndex("IDNUM", -1, arr);
        xIdx = getColumnIndex("X",-1,arr);
        yIdx = getColumnIndex("Y",-1,arr);
        aIdx = getColumnIndex("A",-1,arr);
        headIdx = getColumnIndex("HEAD",-1,arr);
        locIdx = getColumnIndex("C",-1,arr);
        boardCodeIdx = getColumnIndex("B",-1,arr);
        sideIdx = getColumnIndex("SIDE",-1,arr);
        puIdx = getColumnIndex("PU",-1,arr);
        partsIdx = getColumnIndex("PARTS",-1,arr);
        
        // The map keys double as the names shown in missing-column messages, because the validator
        // formats each message with the entry key (for example "xIdx").
        Map<String, Integer> idxMap = new HashMap<>(16);
        idxMap.put("idNumIdx", idNumIdx);
        idxMap.put("xIdx", xIdx);
        idxMap.put("yIdx", yIdx);
        idxMap.put("aIdx", aIdx);
        idxMap.put("headIdx", headIdx);
        idxMap.put("locIdx", locIdx);
        idxMap.put("boardCodeIdx", boardCodeIdx);
        idxMap.put("sideIdx", sideIdx);
        idxMap.put("puIdx", puIdx);
        idxMap.put("partsIdx", partsIdx);
        
        // validate
        List<String> tmpList = validateColumnIndexInPartsData(idxMap);
        // Any one missing column rejects the whole section: its messages are added and no
        // PositionData<2> rows are read.
        if(null != tmpList && tmpList.size() > 0) {
        	errorMsgList.addAll(tmpList);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
        }
        
        // iterator positionData<2>
        iteratorPositionData2(rowIdx, idxMap, cdsPositionDto2List, errorMsgList, lines);
        
    }
    
    /**
     * 获取 positionData<2> 行索引
     * @param lines
     * @return
     */
    private Integer getPositionData2RowIndex(List<String> lines) {
    	// Only a line that equals the header exactly, after trimming and ignoring case, counts;
    	// the first such line wins.
    	String matchStr = "[PositionData<2>]";
    	int rowIdx = -1;
    	// Returns -1 when no line matches, which the caller's guard treats as "section absent".
    	for(int i = 0; i < lines.size(); i++) {
    		String rowData = lines.get(i).trim().toUpperCase();
        	if(Objects.equals(rowData,matchStr.toUpperCase())) {
        		rowIdx = i;
        		break;
        	}
    	}
    	if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}]",matchStr,rowIdx);
        }
    	return rowIdx;
    }

    /**
     * 迭代 positionData<2>
     * @param rowIdx
     * @param idxMap
     * @param cdsPositionDto2List
     * @param errorMsgList
     * @param lines
     */
    private void iteratorPositionData2(int rowIdx, Map<String, Integer> idxMap,
    		List<CdsPositionDto> cdsPositionDto2List, List<String> errorMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorPositionData2");
    	}
    	// These unboxings rely on the caller having put every key into the map; a missing key
    	// would throw a NullPointerException.
    	int idNumIdx = idxMap.get("idNumIdx");
        int xIdx = idxMap.get("xIdx");
        int yIdx = idxMap.get("yIdx");
        int aIdx = idxMap.get("aIdx");
        int partsIdx = idxMap.get("partsIdx");
        int puIdx = idxMap.get("puIdx");
        int sideIdx = idxMap.get("sideIdx");
        int headIdx = idxMap.get("headIdx");
        int locIdx = idxMap.get("locIdx");
        int boardCodeIdx = idxMap.get("boardCodeIdx");
        
        // Moves from the title row to the first data row.
        rowIdx = rowIdx + 1;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if(logger.isDebugEnabled()) {
            	 logger.debug("rowIdx:[{}]", i);
                 logger.debug("rowData:[{}]", rowData);
            }
            // A blank line or any line starting with "[" ends the section; the empty check comes
            // first, so substring(0, 1) always has a character to read.
            if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0,1),"[")) {
            	break;
            }
            // No length check precedes the array reads below, so every data row must have at least
            // as many fields as the highest resolved column index.
            String[] arr = rowData.split("\\s+");		
            
            // The PU value is compared as text, so only exactly "0" is dropped; "00" or "0.0"
            // would be kept.
            if(!Objects.equals(arr[puIdx], "0")) {
            	CdsPositionDto cdsPositionDto = new CdsPositionDto();
                
                // ID_NUM
                String idNumStr = arr[idNumIdx];
                cdsPositionDto.setIdnum(idNumStr);
                
                // x 
                String xStr = arr[xIdx];
                // A null result is treated as unparseable: message smt.msg.0859 gets the axis
                // label, the raw text and the 1-based line number (i + 1), and X stays unset on
                // this DTO.
                BigDecimal xBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xStr, null);
                if(null == xBigDecimal) {
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "X", xStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setX(new BigDecimal(xStr));
                }
                // y
                String yStr = arr[yIdx];
                BigDecimal yBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yStr, null);
                if(null == yBigDecimal) {
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "Y", yStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setY(new BigDecimal(yStr));
                }
                // a
                String aStr = arr[aIdx];
                BigDecimal aBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(aStr, null);
                if(null == aBigDecimal) {
                	// The A column is reported under the label "R" in the message.
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "R", aStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setA(new BigDecimal(aStr));
                }
                
                if(logger.isDebugEnabled()) {
                	logger.debug("idNumStr:[{}],xStr:[{}],yStr:[{}],aStr:[{}]", idNumStr, xStr, yStr, aStr);
                }
                
                // mtrlIndex
                cdsPositionDto.setMtrlIndex(arr[partsIdx]);
                // position code
                cdsPositionDto.setPosCode(arr[puIdx]);
                // side
                cdsPositionDto.setSide(arr[sideIdx]);
                // head
                cdsPositionDto.setHead(arr[headIdx]);
                // point_loc
                String pointLocStr = StringUtils.trimToEmpty(arr[locIdx]).replaceAll("\"","");
                // The limit comes from the POINT_LOC column definition; the length is checked
                // after the double quotes are removed, so a value like "\"R12\"" counts as 3
                // characters.
                int pointLocColumnLength = BsColumnDescDef.POINT_LOC.getSize();
                if(pointLocStr.length() > pointLocColumnLength) {
                	String pointLocColumnName = messageHelper.getColumn("point_loc");
                	// An over-long location adds message smt.msg.0846 with the column's display
                	// name, the value and the limit, and leaves the point location unset, while
                	// the row itself is still kept.
                	String errMsg = messageHelper.getAsFormat("smt.msg.0846", pointLocColumnName, pointLocStr, pointLocColumnLength);
                	errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setPointLoc(pointLocStr);
                }
                // board_code
                cdsPositionDto.setBoardCode(arr[boardCodeIdx]);
                // Rows are added even when some fields failed to parse, so DTOs may have missing
                // coordinates; the error list records which line did so.
                cdsPositionDto2List.add(cdsPositionDto);
            } else {
            	continue;
            }
        }
    }

    /**
     * 解析PositionData<1>
     * 
     * @param rowIdx
     * 			行索引
     * @param cdsPositionDtoList
     * 			cds_position DTO列表
     * @param errorMsgList
     * 			错误信息列表
     * @param lines
     * 			数据行
     */
    private void parsePositionData1(int rowIdx, List<CdsPositionDto> cdsPositionDtoList, 
    		List<String> errorMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","parsePositionData1");
    	}
        // Same title-row layout as PositionData<2>: the same ten columns are required, and "C" and
        // "B" give the point location and board code.
        rowIdx = rowIdx + 1;
        String rowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] arr = rowData.split("\\s+");
        
        int idNumIdx = -1;
        int xIdx = -1;
        int yIdx = -1;
        int aIdx = -1;
        int headIdx = -1;
        int locIdx = -1;
        int boardCodeIdx = -1;
        int sideIdx = -1;
        int puIdx = -1;
        int partsIdx = -1;
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx:[{}]",rowIdx);
        	logger.debug("rowData:[{}]",rowData);
        }
        
        idNumIdx = getColumnIndex("IDNUM", -1, arr);
        xIdx = getColumnIndex("X",-1,arr);
        yIdx = getColumnIndex("Y",-1,arr);
        aIdx = getColumnIndex("A",-1,arr);
        headIdx = getColumnIndex("HEAD",-1,arr);
        locIdx = getColumnIndex("C",-1,arr);
        boardCodeIdx = getColumnIndex("B",-1,arr);
        sideIdx = getColumnIndex("SIDE",-1,arr);
        puIdx = getColumnIndex("PU",-1,arr);
        partsIdx = getColumnIndex("PARTS",-1,arr);
        
        Map<String, Integer> idxMap = new HashMap<>(16);
        idxMap.put("idNumIdx", idNumIdx);
        idxMap.put("xIdx", xIdx);
        idxMap.put("yIdx", yIdx);
        idxMap.put("aIdx", aIdx);
        idxMap.put("headIdx", headIdx);
        idxMap.put("locIdx", locIdx);
        idxMap.put("boardCodeIdx", boardCodeIdx);
        idxMap.put("sideIdx", sideIdx);
        idxMap.put("puIdx", puIdx);
        idxMap.put("partsIdx", partsIdx);
        
        // validate
        List<String> tmpList = validateColumnIndexInPartsData(idxMap);
        // A missing column rejects the whole section, and PositionData<2> rows can then still be
        // merged into the empty main list.
        if(null != tmpList && tmpList.size() > 0) {
        	errorMsgList.addAll(tmpList);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
        }
        
        // iterator positionData<1>
        iteratorPositionData1(rowIdx, idxMap, cdsPositionDtoList, errorMsgList, lines);
        
    }

    /**
     * 获取 PositionData<1> 行索引
     * @param lines
     * @return
     */
    private Integer getPositionData1RowIndex(List<String> lines) {
    	// Matching works as for the other headers: the line is trimmed, case is ignored and the
    	// first match is used.
    	String matchStr = "[PositionData<1>]";
    	Integer rowIdx = -1;
    	for(int i = 0; i < lines.size(); i++) {
    		String rowData = lines.get(i).trim().toUpperCase();
        	if(Objects.equals(rowData,matchStr.toUpperCase())) {
        		rowIdx = i;
        		break;
        	}
    	}
    	if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}]", matchStr, rowIdx);
        }
    	return rowIdx;
    }

    /**
     * 迭代 PositionData<1>
     * @param rowIdx 行索引
     * @param idxMap 字段索引
     * @param cdsPositionDtoList DTO列表
     * @param errorMsgList 错误信息List
     * @param lines 数据行
     * 
     */
    private void iteratorPositionData1(int rowIdx, Map<String, Integer> idxMap,
    		List<CdsPositionDto> cdsPositionDtoList, List<String> errorMsgList, List<String> lines) {
    	
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorPositionData1");
    	}
    	// Every key read here was put into the map by parsePositionData1; this method must be
    	// called only after that validation passed.
    	int idNumIdx = idxMap.get("idNumIdx");
        int xIdx = idxMap.get("xIdx");
        int yIdx = idxMap.get("yIdx");
        int aIdx = idxMap.get("aIdx");
        int partsIdx = idxMap.get("partsIdx");
        int puIdx = idxMap.get("puIdx");
        int sideIdx = idxMap.get("sideIdx");
        int headIdx = idxMap.get("headIdx");
        int locIdx = idxMap.get("locIdx");
        int boardCodeIdx = idxMap.get("boardCodeIdx");
        
        rowIdx = rowIdx + 1;
        // These rows go directly into the main position list, so when keys collide during the
        // merge they win over PositionData<2> rows.
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if(logger.isDebugEnabled()) {
            	 logger.debug("rowIdx:[{}]", i);
                 logger.debug("rowData:[{}]", rowData);
            }
            // A blank line or the next "[" header ends this section.
            if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0,1),"[")) {
            	break;
            }
            String[] arr = rowData.split("\\s+");		
            // PU 为0的行放弃不取
            if(!Objects.equals(arr[puIdx], "0")) {
            	CdsPositionDto cdsPositionDto = new CdsPositionDto();
                
                // ID_NUM
                String idNumStr = arr[idNumIdx];
                cdsPositionDto.setIdnum(idNumStr);
                
                // x 
                String xStr = arr[xIdx];
                // Failed numbers are reported with smt.msg.0859 and the 1-based line number; the
                // field is left unset and the row is still kept.
                BigDecimal xBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xStr, null);
                if(null == xBigDecimal) {
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "X", xStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setX(new BigDecimal(xStr));
                }
                // y
                String yStr = arr[yIdx];
                BigDecimal yBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yStr, null);
                if(null == yBigDecimal) {
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "Y", yStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setY(new BigDecimal(yStr));
                }
                // a
                String aStr = arr[aIdx];
                BigDecimal aBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(aStr, null);
                if(null == aBigDecimal) {
                	String errMsg = messageHelper.getAsFormat("smt.msg.0859", "R", aStr, i + 1);
                    errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setA(new BigDecimal(aStr));
                }
                
                if(logger.isDebugEnabled()) {
                	logger.debug("idNumStr:[{}],xStr:[{}],yStr:[{}],aStr:[{}]", idNumStr, xStr, yStr, aStr);
                }
                
                // mtrlIndex
                cdsPositionDto.setMtrlIndex(arr[partsIdx]);
                // position code
                cdsPositionDto.setPosCode(arr[puIdx]);
                // side
                cdsPositionDto.setSide(arr[sideIdx]);
                // head
                cdsPositionDto.setHead(arr[headIdx]);
                // point_loc
                String pointLocStr = StringUtils.trimToEmpty(arr[locIdx]).replaceAll("\"","");
                int pointLocColumnLength = BsColumnDescDef.POINT_LOC.getSize();
                // Over-long point locations are reported with smt.msg.0846 and left unset on the
                // DTO; the row is still added.
                if(pointLocStr.length() > pointLocColumnLength) {
                	String pointLocColumnName = messageHelper.getColumn("point_loc");
                	String errMsg = messageHelper.getAsFormat("smt.msg.0846", pointLocColumnName, pointLocStr, pointLocColumnLength);
                	errorMsgList.add(errMsg);
                } else {
                	cdsPositionDto.setPointLoc(pointLocStr);
                }
                // board_code
                cdsPositionDto.setBoardCode(arr[boardCodeIdx]);
                cdsPositionDtoList.add(cdsPositionDto);
            } else {
            	continue;
            }
        }
    }

    /**
     * 获取 StockData 段中的信息(Stock信息),并迭代
     * @param rowIdx StockData的行索引
     * @param cdsStockDtoList DTO列表
     * @param errorMsgList 错误信息列表
     * @param lines 数据行
     */
    private void parseStockData(Integer rowIdx, List<CdsStockDto> cdsStockDtoList,
    		List<String> errorMsgList, List<String> lines) {
    	// The StockData title row follows the header; all six columns IDNUM, N, PA, PB, TA, TB
    	// must be present or the section is rejected.
    	rowIdx = rowIdx + 1;
    	String titleLine = StringUtils.trimToEmpty(lines.get(rowIdx));
    	String[] arr = titleLine.split("\\s+");
    	
    	int idNumIdx = -1;
    	int nIdx = -1;
    	int paIdx = -1;
    	int pbIdx = -1;
    	int taIdx = -1;
    	int tbIdx = -1;
    	
    	// Columns are matched by exact name ignoring case, so "N" does not match "IDNUM" or any
    	// other column.
    	idNumIdx = getColumnIndex("IDNUM", -1, arr);
    	nIdx = getColumnIndex("N",-1,arr);
    	paIdx = getColumnIndex("PA",-1,arr);
    	pbIdx = getColumnIndex("PB",-1,arr);
    	taIdx = getColumnIndex("TA",-1,arr);
    	tbIdx = getColumnIndex("TB",-1,arr);
        
        Map<String, Integer> idxMap = new HashMap<>(16);
        idxMap.put("idNumIdx", idNumIdx);
        idxMap.put("nIdx", nIdx);
        idxMap.put("paIdx", paIdx);
        idxMap.put("pbIdx", pbIdx);
        idxMap.put("taIdx", taIdx);
        idxMap.put("tbIdx", tbIdx);
        
        // validate
        List<String> tmpList = validateColumnIndexInPartsData(idxMap);
        // Missing-column messages use the map keys, such as "nIdx".
        if(null != tmpList && tmpList.size() > 0) {
        	errorMsgList.addAll(tmpList);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
        }
        // The error list is not passed on, so rows inside StockData never produce messages; they
        // are either taken or silently skipped.
        iteratorStockData(rowIdx, idxMap, cdsStockDtoList, lines);
    }

    /**
     * 迭代 StockData 段
     * @param rowIdx StockData 段标题行
     * @param idxMap 字段索引
     * @param cdsStockDtoList DTO列表
     * @param lines 数据行
     */
    private void iteratorStockData(int rowIdx, Map<String, Integer> idxMap, 
    		List<CdsStockDto> cdsStockDtoList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorStockData");
    	}
    	// Every key read here was put into the map and validated by parseStockData.
    	int idNumIdx = idxMap.get("idNumIdx");
    	int nIdx = idxMap.get("nIdx");
    	int paIdx = idxMap.get("paIdx");
    	int pbIdx = idxMap.get("pbIdx");
    	int taIdx = idxMap.get("taIdx");
    	int tbIdx = idxMap.get("tbIdx");
    	
    	// Data rows start one line after the title row and end at a blank line or the next "["
    	// header.
    	rowIdx = rowIdx + 1;
    	for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if(logger.isDebugEnabled()) {
           	 	logger.debug("rowIdx:[{}]", i);
                logger.debug("rowData:[{}]", rowData);
            }
            if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0,1),"[")) {
            	break;
            }
            
            String[] arr = rowData.split("\\s+");
            // Only rows with at least 14 fields are read; shorter rows are skipped without a
            // message, whatever the resolved column indexes are.
            if(arr.length >= 14) {
            	String idNum = arr[idNumIdx];
                String n = arr[nIdx];
                String pa = arr[paIdx];
                String pb = arr[pbIdx];
                String ta = arr[taIdx];
                String tb = arr[tbIdx];
                
                // 数据行
                CdsStockDto stock = new CdsStockDto();
                stock.setIdnum(idNum);
                // The N column is stored as the position code of the stock entry.
                stock.setPosCode(n);
                stock.setPa(pa);
                stock.setPb(pb);
                stock.setTa(ta);
                stock.setTb(tb);
                cdsStockDtoList.add(stock);
            } else {
            	continue;
            }
        }
    }

    /**
     * 获取 StockData 段起始行索引
     * @param lines
     * @return
     */
    private Integer getStockDataRowInex(List<String> lines) {
    	// Same header matching as the other sections: trimmed, case ignored, first match used.
    	String matchStr = "[StockData]";
    	Integer rowIdx = -1;
    	for(int i = 0; i < lines.size(); i++) {
    		String rowData = lines.get(i).trim();
        	if(Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {
        		rowIdx = i;
        		break;
        	}
    	}
    	if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}]",matchStr,rowIdx);
        }
    	return rowIdx;
    }

    /**
     * 获取 FeederData 段中的信息并迭代
     * @param rowIdx FeederData的行索引
     * @param cdsPartDtoList DTO列表
     * @param errorMsgList 错误信息列表
     * @param lines 数据行
     */
    private void parseFeederData(int rowIdx, List<CdsPartDto> cdsPartDtoList,
    		List<String> errorMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","parseFeederData");
    	}
    	// The FeederData title row is read from the line after the header.
    	rowIdx = rowIdx + 1;
    	String rowData = lines.get(rowIdx).trim();
    	String[] arr = rowData.split("\\s+");
    	if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx:[{}]",rowIdx);
            logger.debug("rowData:[{}]",rowData);
        }
    	int idNumIdx = -1;
    	int feedLenIdx = -1;
    	int widthIdx = -1;
    	int reelTypeIdx = -1;
    	
    	idNumIdx = getColumnIndex("IDNUM", -1, arr);
    	// Mixed-case names like "FeedLen" still match, because both sides are uppercased before
    	// comparing.
    	feedLenIdx = getColumnIndex("FeedLen", -1, arr);
    	widthIdx = getColumnIndex("Width", -1, arr);
    	reelTypeIdx = getColumnIndex("REELTYPE", -1, arr);
    	
    	Map<String, Integer> idxMap = new HashMap<>(16);
        idxMap.put("idNumIdx", idNumIdx);
        idxMap.put("feedLenIdx", feedLenIdx);
        idxMap.put("widthIdx", widthIdx);
        idxMap.put("reelTypeIdx", reelTypeIdx);
        List<String> tmpList = validateColumnIndexInPartsData(idxMap);
        // A missing IDNUM, FeedLen, Width or REELTYPE column rejects the section, and no feeder
        // type is set.
        if(null != tmpList && tmpList.size() > 0) {
        	errorMsgList.addAll(tmpList);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
        }
        
        iteratorFeederData(rowIdx, idxMap, cdsPartDtoList, lines);
    }

    /**
     * 获取 FeederData values 数值，设置零件的 Feeder Type
     * @param rowIdx FeederData 标题行
     * @param idxMap 字段索引
     * @param cdsPartDtoList DTO列表
     * @param lines 数据行
     */
    private void iteratorFeederData(int rowIdx, Map<String, Integer> idxMap, 
    		List<CdsPartDto> cdsPartDtoList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorFeederData");
    	}
		// The width column index is held in a variable named width, not the width value itself.
		int idNumIdx = idxMap.get("idNumIdx");
		int reelTypeIdx = idxMap.get("reelTypeIdx");
		int width = idxMap.get("widthIdx");
		int feedLenIdx = idxMap.get("feedLenIdx");
		
		rowIdx = rowIdx + 1;
		// Each feeder row is applied in turn, so if two rows match the same part, the later row's
		// type wins.
		for (int i = rowIdx; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			if(logger.isDebugEnabled()) {
            	logger.debug("rowIdx:[{}]",i);
            	logger.debug("rowData:[{}]", rowData);
			}
			
			// A blank line or the next "[" header ends the feeder section.
			if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0, 1), "[")) {
            	break;
            }
			String[] arr = rowData.split("\\s+");
			// Parts are matched by their FA value against the feeder row's IDNUM, both uppercased;
			// a feeder row with no matching part changes nothing.
			cdsPartDtoList
				.parallelStream()
				.filter(x -> Objects.equals(x.getFa().toUpperCase(), arr[idNumIdx].toUpperCase()))
				.forEach(x -> {
					// The reel type is compared as text. Example: Width 8, FeedLen 4 and REELTYPE
					// "0" give "P8W*4P"; any other REELTYPE gives "E8W*4P".
					if (Objects.equals(arr[reelTypeIdx], "0")) {
						x.setFeederType("P" + arr[width] + "W*" + arr[feedLenIdx] + "P");
						if(logger.isDebugEnabled()) {
							logger.debug("arr[ReelTypeIdx]:[{}],CdsPartDto.FeederType:[{}]", arr[reelTypeIdx], x.getFeederType());
				    	}
	                } else {
	                	x.setFeederType("E" + arr[width] + "W*" + arr[feedLenIdx] + "P");
	                	if(logger.isDebugEnabled()) {
							logger.debug("arr[ReelTypeIdx]:[{}],CdsPartDto.FeederType:[{}]", arr[reelTypeIdx], x.getFeederType());
				    	}
	                }
				});
		}
		
    }

    /**
     * 获取 FeederData 解析行的索引
     * @param lines
     * @return
     */
	private int getFeederDataRowIndex(List<String> lines) {
        // Returns the index of the first line that equals "[FeederData]" after trimming and
        // ignoring case, or -1.
        String matchStr = "[FeederData]";
        int rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = lines.get(i).trim().toUpperCase();
            if (Objects.equals(rowData,matchStr.toUpperCase())) {
                rowIdx = i;
                break;
            }
        }
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}]",matchStr,rowIdx);
        }
        return rowIdx;
    }

    /**
     * 获取 TrayData 段中的信息(Tray，即Feeder Type)
     * @param rowIndex TrayData的行索引
     * @param cdsPartDtoList DTO列表
     * @param errorMsgList 错误信息列表
     * @param lines 数据行
     */
	private void parseTrayData(int rowIndex, List<CdsPartDto> cdsPartDtoList,
			List<String> errorMsgList, List<String> lines) {
		if(logger.isDebugEnabled()) {
			logger.debug("method:[{}] begin","parseTrayData");
		}
        // Only the IDNUM column is looked up in the TrayData title row.
        rowIndex = rowIndex + 1;
        String rowData = lines.get(rowIndex).trim();
        String[] arr = rowData.split("\\s+");
        int idNumIdx = getColumnIndex("IDNUM", -1, arr);
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx:[{}]",rowIndex);
            logger.debug("rowData:[{}]",rowData);
            logger.debug("idNumIdx:[{}]",idNumIdx);
        }
        
        // This is checked directly rather than through the shared validator, so the message names
        // the literal column "IDNUM".
        if (idNumIdx == -1) {
        	String errMsg = messageHelper.getAsFormat("smt.msg.0841", "IDNUM");
            errorMsgList.add(errMsg);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
        }
        iteratorTrayData(rowIndex, idNumIdx, cdsPartDtoList, lines);
    }

    /**
     * 查询 TrayData values，设置零件的 Feeder Type 为 TRAY
     * @param rowIndex TrayData 标题行
     * @param logicalValueRowIndex IDNUM 字段索引
     * @param cdsPartDtoList DTO列表
     * @param lines 数据行
     */
    private void iteratorTrayData(int rowIndex, int logicalValueRowIndex, 
    		List<CdsPartDto> cdsPartDtoList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorTrayData");
    	}
    	// Data rows start one line after the title row.
    	rowIndex = rowIndex + 1;
    	for (int i = rowIndex; i < lines.size(); i++) {
    		String rowData = lines.get(i).trim();
    		if(logger.isDebugEnabled()) {
            	logger.debug("rowIdx:[{}]",i);
            	logger.debug("rowData:[{}]",rowData);
            }
    		// A blank line or the next "[" header ends the tray section.
    		if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0, 1),"[")) {
            	break;
            }
    		// The -1 limit keeps trailing empty fields, so the column count stays the same even
    		// when a row ends with empty cells.
    		String[] arr = rowData.split("\\s+",-1);
    		// A final copy lets the filter lambda capture the IDNUM index.
    		final int idNumIdx = logicalValueRowIndex;
    		// Parts are matched by material index, which PartsData set to the part's IDNUM,
    		// ignoring case; matches are collected first and then updated one by one.
    		List<CdsPartDto> collect = cdsPartDtoList
    				.parallelStream()
    				.filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlIndex(), arr[idNumIdx]))
					.collect(Collectors.toList());
    		
    		for (CdsPartDto cdsPartDto : collect) {
    			// This value can still be overwritten by FeederData, which runs afterwards.
    			cdsPartDto.setFeederType("TRAY");
				if(logger.isDebugEnabled()) {
					logger.debug("MTRL_INDEX:[{}],arr[IdNumIdx]:[{}],cdsPartDto.FeederType=[{}]", 
							cdsPartDto.getMtrlIndex(), arr[idNumIdx],"\"TRAY\"");
				}
			}
    	}
    }

    /**
     * 获取 TrayData 解析行的索引
     * @param lines
     * @return
     */
	private int getTrayDataRowIndex(List<String> lines) {
        // Returns the index of the first line equal to "[TrayData]" after trimming and ignoring
        // case, or -1 when absent.
        String matchStr = "[TrayData]";
        int rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = lines.get(i).trim();
            if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {
                rowIdx = i;
                break;
            }
        }
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}]",matchStr,rowIdx);
        }
        return rowIdx;
    }

    /**
     * 获取 PartsData 段中的data字段索引，并解析(机台的元件信息)
     * @param rowIdx 当前解析行索引
     * @param cdsPartDtoList 
     * @param errMsgList 错误信息列表
     * @param lines 数据行
     */
    private void parsePartsData(int rowIdx, List<CdsPartDto> cdsPartDtoList,
    		List<String> errMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","parsePartsData");
    	}
    	int len = lines.size();
    	rowIdx = rowIdx + 1;
    	
		// The title row must contain NAME, CHIP, SKIP, IDNUM and FA; any missing one rejects the
		// section.
		String rowData = lines.get(rowIdx).trim();
		String[] arr = rowData.split("\\s+");
		
		if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx:[{}]",rowIdx);
            logger.debug("rowData:[{}]",rowData);
        }
		
		int partNameIdx = -1;
		int chipIdx = -1;
		int skipIdx = -1;
		int idNumIdx = -1;
		int faIdx = -1;
		
		// Column matching is exact apart from case, so "NAME" does not match a column such as
		// "PARTNAME".
		partNameIdx = getColumnIndex("NAME", -1, arr);
		chipIdx = getColumnIndex("CHIP", -1, arr);
		skipIdx = getColumnIndex("SKIP", -1, arr);
		idNumIdx = getColumnIndex("IDNUM", -1, arr);
		faIdx = getColumnIndex("FA", -1, arr);
		
		Map<String, Integer> idxMap = new HashMap<>(16);
		idxMap.put("partNameIdx", partNameIdx);
		idxMap.put("chipIdx", chipIdx);
		idxMap.put("skipIdx", skipIdx);
		idxMap.put("idNumIdx", idNumIdx);
		idxMap.put("faIdx", faIdx);
		
		// A rejected PartsData section also leaves TrayData and FeederData with no parts to
		// update.
		List<String> tempList = validateColumnIndexInPartsData(idxMap);
		if(null != tempList && tempList.size() > 0) {
			errMsgList.addAll(tempList);
            // errorMsgList 不为空，当前sheet 基础信息解析失败
            return;
		}
		iteratorPartsData(rowIdx, idxMap, cdsPartDtoList, errMsgList, lines);
    }

    /**
     * 遍历 parts data 数据行
     * @param rowIdx 标题所在的行索引
     * @param idxMap 字段索引
     * @param cdsPartDtoList DTO列表
     * @param errorMsgList 错误信息列表
     * @param lines 数据行
     */
    private void iteratorPartsData(int rowIdx, Map<String, Integer> idxMap, 
    		List<CdsPartDto> cdsPartDtoList, List<String> errorMsgList, List<String> lines) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin","iteratorPartsData");
    	}
    	// CHIP is only required to exist; the row loop does not read it.
    	int partNameIdx = idxMap.get("partNameIdx");
    	int chipIdx = idxMap.get("chipIdx");
    	int skipIdx = idxMap.get("skipIdx");
		int idNumIdx = idxMap.get("idNumIdx");
		int faIdx = idxMap.get("faIdx");
		// Data rows start one line after the title row.
		rowIdx = rowIdx + 1;
		for (int i = rowIdx; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			if(logger.isDebugEnabled()) {
            	logger.debug("rowIdx:[{}]",i);
            	logger.debug("rowData:[{}]", rowData);
			}
			
			// A blank line or the next "[" header ends the parts section.
			if (StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0, 1), "[")) {
	        	break;
	        }
			// 按空白拆分，引号内的空白不拆分
			String[] arr = rowData.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
			// A row too short to reach every column read below is skipped.
			if (arr.length <= Math.max(Math.max(idNumIdx, partNameIdx), Math.max(skipIdx, faIdx))) {
				// Unlike the position sections, short rows here are skipped without a message
				// instead of being indexed.
				continue;
			}
			// Double quotes are stripped only after the quote-aware split. Example: the field "R
			// 0402" in quotes stays one token and becomes R 0402.
			String aMtrlCode = StringUtils.trimToEmpty(arr[partNameIdx]).replaceAll("\"", "");
			// FA "0" adds message smt.msg.0860 with the 1-based line number, but the part is still
			// created and added.
			if(Objects.equals("0", arr[faIdx])) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0860", "FA", (i + 1));
				errorMsgList.add(errMsg);
			}
			/* 字段长度判断 start */
			int mtrlCodeColumnLength = BsColumnDescDef.MTRL_CODE.getSize();
			// An over-long material code is reported with smt.msg.0846 and replaced by an empty
			// string, and the row is kept.
			if(aMtrlCode.length() > mtrlCodeColumnLength) {
				String mtrlCodeColumnName = messageHelper.getColumn("mtrl_code");
				String errMsg = messageHelper.getAsFormat("smt.msg.0846", 
						mtrlCodeColumnName, aMtrlCode, mtrlCodeColumnLength);
				errorMsgList.add(errMsg);
				aMtrlCode = "";
				// errorMsgList 不为空，却不代表当前sheet基础信息解析失败,继续解析后续字段
			} 
			/* 字段长度判断 end */
			CdsPartDto cdsPartDto = new CdsPartDto();
			// IDNUM fills both idnum and the material index; TrayData later matches on the
			// material index.
			cdsPartDto.setIdnum(arr[idNumIdx]);
			cdsPartDto.setMtrlIndex(arr[idNumIdx]);
			cdsPartDto.setSkip(arr[skipIdx]);// skip
			// FeederData later matches on this FA value.
			cdsPartDto.setFa(arr[faIdx]);// FA
			cdsPartDto.setMtrlCode(aMtrlCode);// material_code
			cdsPartDtoList.add(cdsPartDto);
		}
    }

    /**
     * 获取 PartsData 行索引
     * @param lines
     * @return
     */
	private Integer getPartsDataRowIndex(List<String> lines) {
        // Unlike the other header lookups, the line is not trimmed here, so "[PartsData]" with
        // leading or trailing spaces is not found; case is still ignored.
        String matchStr = "[PartsData]";
        int rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = lines.get(i);
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                rowIdx = i;
                break;
            }
        }
        if(logger.isDebugEnabled()) {
        	logger.debug("rowIdx with:[{}] is:[{}] ",matchStr,rowIdx);
        }
        // Returns -1 when the header is missing, and the caller then skips PartsData.
        return rowIdx;
    }

    
    /**
     * 验证字段索引是否有效(为-1则无效)
     * @param idxMap 字段索引
     * @return 错误信息列表
     */
	private List<String> validateColumnIndexInPartsData(Map<String, Integer> idxMap) {
		// Returns an empty list when every index is resolved, so callers test its size rather than
		// null.
		List<String> errMsgList = new ArrayList<>();
		
		// HashMap iteration order is not fixed, so several missing-column messages may come out in
		// any order.
		for(Map.Entry<String, Integer> entry: idxMap.entrySet()) {
			// Auto-unboxing makes this a numeric comparison with -1, the "not found" marker.
			if(entry.getValue() == -1) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0841", entry.getKey());
            	errMsgList.add(errMsg);
			}
		}
		return errMsgList;
	}

	/**
	 * 下面判断是否存 columnName 中: ex: "name"
	 * 获取 columnName 索引,存在返回当前索引，不存在返回defaultIndex 
	 * @param columnName
	 * @param defaultIndex
	 * @param arr
	 * @return
	 */
	private Integer getColumnIndex(String columnName, Integer defaultIndex, String[] arr) {
		// A null default is treated as -1.
		if(null == defaultIndex) {
			defaultIndex = -1;
		}
		Integer index = defaultIndex;
		// The loop does not stop at the first hit, so when a name appears twice the last position
		// wins. Example: in "IDNUM X Y X", "X" resolves to 3.
		for (int i = 0; i < arr.length; i++) {
			if (Objects.equals(columnName.toUpperCase(), arr[i].toUpperCase())) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * 解析LotNames
	 * 
	 * @param bomSide
	 * 			top | bot 
	 * @param proPrm
	 * 			proPrm <row 行>
	 * @param rowIdx
	 * 			
	 * @param positionData
	 * 			positionData 
	 * @param errMsgList
	 * 			error message list
	 * @param lines
	 * 			data rows
	 * @return
	 * 			positionData
	 */
	private String parseLotNames(int bomSide, DataRow proPrm, int rowIdx, String positionData, 
			List<String> errMsgList, List<String> lines) {

		if(logger.isDebugEnabled()) {
			logger.debug("method:[{}] begin","parseLotName");
		}
		// The incoming rowIdx is ignored and replaced by the position of the [LotNames] header.
		int len = lines.size();
		rowIdx = getLotNamesIndex(lines);
		
		// The same guard as the other sections: header, title row and at least one more line are
		// needed.
		if (rowIdx != -1 && rowIdx + 1 < len - 1) {
			// [LotNames] 不处理
			rowIdx++;
			// 下一行为标题行
			String rowData = lines.get(rowIdx).trim();
			// The title row must contain both LotNum and Lot; they are separate exact names, so
			// "Lot" does not match "LotNum".
			String[] arr = rowData.split("\\s+");
			
			// 获取LotNames段中LotNum、Lot 索引
			Integer lotNumIdx = getColumnIndex("LotNum", -1, arr);
			Integer lotIdx = getColumnIndex("Lot", -1, arr);
			
			if(logger.isDebugEnabled()) {
				logger.debug("rowData:[{}]", rowData);
				logger.debug("lotNumIdx:[{}],lotIdx:[{}]",lotNumIdx,lotIdx);
			}
			
			// Both columns are checked and reported before returning, so a title row lacking both
			// yields two messages.
			if(lotNumIdx == -1) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0841", "LotNum");
        		errMsgList.add(errMsg);
			}
			if(lotIdx == -1) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0841", "Lot");
        		errMsgList.add(errMsg);
			}
			// On a missing column, positionData comes back unchanged (empty from the caller), so
			// both PositionData sections are read.
			if(lotNumIdx == -1 || lotIdx == -1) {
				return positionData;
			}
			
			// iterator LotNames
			positionData = iteratorLotNames(bomSide,proPrm,rowIdx,lotNumIdx,lotIdx,positionData,lines);
		}
		return positionData;
	}

	/**
	 * Finds the [LotNames] header: trimmed, case ignored, first match, or -1 when none exists.
	 */
	private Integer getLotNamesIndex(List<String> lines) {
		Integer rowIndex = -1;
		for (int i = 0; i < lines.size(); i++) {
			String rowData = lines.get(i).trim();
			if(Objects.equals(rowData.toUpperCase(), "[LotNames]".toUpperCase())) {
				rowIndex = i; 
				break;
			}
		}
		return rowIndex;
	}

	/**
	 * 查询 LotNames LogicalValues
	 * 
	 * @param bomSide 
	 * 			1/top; 其他/bot
	 * @param proPrm
	 * 			工程参数
	 * @param rowIdx 
	 * 			标题行索引
	 * @param lotNumIdx
	 * 			lot num index
	 * @param lotIdx
	 * 			lot index
	 * @param positionData
	 * 			position data
	 * @param lines
	 * 			data rows
	 * @return
	 * 			positionData
	 */
	private String iteratorLotNames(Integer bomSide, DataRow proPrm, Integer rowIdx, 
			Integer lotNumIdx, Integer lotIdx, String positionData, List<String> lines) {
		if(logger.isDebugEnabled()) {
			logger.debug("method:[{}] begin", "iteratorLotNames");
		}
		
		// Data rows start one line after the title row.
		int len = lines.size();
		rowIdx = rowIdx + 1;
		for (int i = rowIdx; i < len; i++) {
		    String rowData = lines.get(i).trim();
		    
		    if(logger.isDebugEnabled()) {
		    	logger.debug("rowIdx:[{}],rowData:[{}]", i, rowData);
		    }
		    // A blank line or the next "[" header ends the lot scan.
		    if(StringUtils.isEmpty(rowData) || Objects.equals(rowData.substring(0,1),"[")) {
		    	break;
		    }
		    // The -1 limit keeps trailing empty fields; the size check right after keeps both
		    // column reads in bounds.
		    String[] arr = rowData.split("\\s+", -1);
		    // check arr size
		    if(arr.length > lotNumIdx && arr.length > lotIdx) {
		    	// check proPrm: top_side_str | bot_side_str
		    	String aSideStr = null;
		    	//top
		    	if (bomSide == 1) {
					// The side string comes from the project parameters and is empty when not
					// configured.
					aSideStr = getProPrmTopSideStr(proPrm);
				}else {//bot
					aSideStr = getProPrmBotSideStr(proPrm);
				}
		    	
		    	// A Lot value wrapped in double quotes is unwrapped before matching.
		    	String lotIdxStr = StringUtils.trimToEmpty(arr[lotIdx]);
				if(lotIdxStr.length() > 0 && lotIdxStr.startsWith("\"") && lotIdxStr.endsWith("\"")) {
					lotIdxStr = lotIdxStr.substring(1, lotIdxStr.length() - 1); 	
				}
				// Takes as many trailing characters as the side string has. Example: side "TOP"
				// with Lot "BOARD_TOP" gives "TOP", which matches, so that row's LotNum (for
				// example "1") becomes positionData; with an empty side string, both sides are ""
				// and the first data row matches.
				String tmpStr = StringUtils.right(lotIdxStr, StringUtils.trimToEmpty(aSideStr).length());
				// lot 后N字符 equals | contains aSide
				if(StringUtils.equals(tmpStr, aSideStr)) {
					positionData = arr[lotNumIdx];
				}else if(StringUtils.contains(lotIdxStr, aSideStr)) {
					positionData = arr[lotNumIdx];
				}
				if(logger.isDebugEnabled()) {
					logger.debug("aSideStr:[{}]", aSideStr);
				}
			}
			if(logger.isDebugEnabled()) {
				logger.debug("positionData:[{}]", positionData);
			}
			// The scan stops at the first row that yields a non-empty LotNum; a matching row whose
			// LotNum cell is empty does not stop it.
			if(!StringUtils.isEmpty(positionData)) {
		    	break;
		    }
		}
		return positionData;
	}
	
	/*********************************   参数   **********************************************/
	
	/**
     * [参数] 一面一代码是否启用
     * @param proPrmRow 
     * @return String
     */
    private String getProPrmEenableOnesideImp(DataRow proPrmRow) {
		// Returns "" when the key is absent or empty; the caller compares the result with "y"
		// ignoring case.
		return proPrmRow.existsAndNotEmpty("enable_oneside_imp") ? 
				proPrmRow.getString("enable_oneside_imp") : "";
	}
    
    /**
     * [参数] top面字符串
     * @param proPrmRow
     * @return
     */
    private String getProPrmTopSideStr(DataRow proPrmRow) {
		// Returns "" when unset, and that empty string then matches the first LotNames row.
		return proPrmRow.existsAndNotEmpty("top_side_str") ? 
				proPrmRow.getString("top_side_str") : "";
	}
    
    /**
     * [参数] bot面字符串
     * @param proPrmRow
     * @return
     */
    private String getProPrmBotSideStr(DataRow proPrmRow) {
		// Used for any non-zero side other than 1; returns "" when unset, with the same first-row
		// match as the top-side string.
		return proPrmRow.existsAndNotEmpty("bot_side_str") ? 
				proPrmRow.getString("bot_side_str") : "";
	}
    
}
