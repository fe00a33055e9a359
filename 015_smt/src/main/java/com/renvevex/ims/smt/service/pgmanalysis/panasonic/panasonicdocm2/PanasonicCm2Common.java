/*
 * Parses a text program file made of bracketed sections into lists of machine, part, stock and
 * placement-position DTOs, plus a list of error messages. cmCommonAnalysisMethod decodes the bytes
 * and handles each section the same way: it finds the tag line, reads the column header on the
 * next line, and parses data rows until a blank line or the next tag. The parsers share the output
 * lists. The part-library pass fills reel width and send pitch into parts already read from the
 * part section, and the lot-name value is stamped onto each position. A final pass matches each
 * position to stock rows by part index and side, decodes the stock's T code into reel width, send
 * pitch and position type, turns tray matches into extra positions and normalises sides. Missing
 * columns and bad numbers become messages, while a read failure is rethrown as BusinessException.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm2;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsDevDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPositionDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsStockDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class PanasonicCm2Common {

  /**
   * Only written to by debug.
   */
  private Logger logger=LoggerFactory.getLogger(PanasonicCm2Common.class);

  private AppBeanContext appBeanContext;

  /**
   * Formats every error message and column label that the parsers add to the error list.
   */
  private MessageHelper messageHelper;

  /**
   * The message helper is looked up once here, so the context must already supply it when this
   * object is built.
   */
  public PanasonicCm2Common(AppBeanContext appBeanContext){

    this.appBeanContext=appBeanContext;

    this.messageHelper=appBeanContext.getMessageHelper();

  }

  /**
   * 当DEBUG时打印日志
   *
   * @param msg
   * @param objs
   */
  private void debug(String msg, Object... objs) {

    if (logger.isDebugEnabled()) {

      logger.debug(msg, objs);

    }

  }

  /**
   * Reads att_data (file bytes), pro_prm and encode_code from the parameter row; encode_code falls
   * back to UTF-8 when it is absent or empty. Returns a row holding the four DTO lists under their
   * own names plus errorMsgList. Section order matters: parts must exist before the part library
   * updates them, and the lot name must be known before positions are built. The final pass needs
   * all of them. A section missing from the file leaves its list empty.
   */
  public DataRow cmCommonAnalysisMethod(DataRow paramMap){

    DataRow resultMap=DataRowImpl.create();

    byte[] attData=paramMap.getBytes("att_data");

    DataRow proPrmRow=paramMap.getObject("pro_prm",DataRow.class);

    String charsetStr=paramMap.existsAndNotEmpty("encode_code")?paramMap.getString("encode_code"):StandardCharsets.UTF_8.toString();

    List<CdsDevDto> cdsDevDtoList=new ArrayList<>();

    List<CdsPartDto> cdsPartDtoList=new ArrayList<>();

    List<CdsPositionDto> cdsPositionDtoList=new ArrayList<>();

    List<CdsStockDto> cdsStockDtoList=new ArrayList<>();

    Integer rowIdx=-1;

    List<String> lines=null;

    try {

      // An unknown encode_code makes Charset.forName throw; that and any read failure surface as
      // BusinessException carrying the original message.
      lines= TextFileUtils.readLines(attData, Charset.forName(charsetStr));

    } catch (Exception e) {

      throw new BusinessException(e.getMessage(),e);

    }

    Integer rows=lines.size();

    List<String> errorMsgList=new ArrayList<>();

    String mcfilename=null;

    rowIdx=findMachinesRowIdx(lines);

    // Every section uses this guard, which needs the tag, a header line and at least one more
    // line. With 10 lines, a tag at index 7 passes (8 < 9), but a tag at index 8 is skipped
    // because nothing follows its header.
    if (rowIdx>-1&&rowIdx+1<rows-1) {

      parseMachinesData(rowIdx,cdsDevDtoList,errorMsgList,lines);

    }

    rowIdx=findLotNamesRowIdx(lines);

    if (rowIdx>-1&&rowIdx+1<rows-1) {

      // Null when the section is absent or lacks an MCFileName column; the null is then stamped on
      // every position as is.
      mcfilename=parseLotNames(rowIdx,lines);

    }

    rowIdx=findPartsDataRowIdx(lines);

    if (rowIdx>-1&&rowIdx+1<rows-1) {

      parsePartsDataData(rowIdx,cdsPartDtoList,errorMsgList,lines);

    }

    rowIdx=findPartsLibRowIdx(lines);

    if (rowIdx>-1&&rowIdx+1<rows-1) {

      // Only updates parts created by the PartsData pass above, so it must run after it; library
      // rows for unknown names change nothing.
      parsePartsLibData(rowIdx,cdsPartDtoList,errorMsgList,lines);

    }

    rowIdx=findStockDataRowIdx(lines);

    if (rowIdx>-1&&rowIdx+1<rows-1) {

      parseStockDataData(rowIdx,cdsStockDtoList,errorMsgList,lines);

    }

    rowIdx=findPositionDataRowIdx(lines);

    if (rowIdx>-1&&rowIdx+1<rows-1) {

      // Runs after the LotNames pass so that mcfilename is already set on every position built
      // here.
      parsePositionDataData(rowIdx,mcfilename,cdsPartDtoList,cdsStockDtoList,cdsPositionDtoList,errorMsgList,lines);

    }

    // Runs even when sections were absent. With no stock rows, each position just takes reel width
    // and send pitch from its matching part, if there is one.
    doWithZeroPosCodeAndUpdateCdsPositionDtoData(cdsPartDtoList,cdsStockDtoList,cdsPositionDtoList,errorMsgList);

    resultMap.setObject("cdsDevDtoList",cdsDevDtoList);

    resultMap.setObject("cdsPartDtoList",cdsPartDtoList);

    resultMap.setObject("cdsPositionDtoList",cdsPositionDtoList);

    resultMap.setObject("cdsStockDtoList",cdsStockDtoList);

    resultMap.setObject("errorMsgList",errorMsgList);

    return resultMap;

  }

  /**
   * Returns the index of the first line equal to the tag after trimming, ignoring case, or -1 when
   * there is none; later repeats of the tag are ignored.
   */
  private Integer findMachinesRowIdx(List<String> lines){

    String matchStr="[Machines]";

    Integer rowIdx=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        rowIdx=i;

        break;

      }

    }

    return rowIdx;

  }

  /**
   * Reads the column header after the tag, then builds one CdsDevDto per data row of at least four
   * tokens; shorter rows are skipped silently. If any of the four columns is missing, only the
   * missing-column messages are added and no rows are read. ++rowIdx changes only this method's
   * copy of the index, so the caller's value is untouched.
   */
  private void parseMachinesData(Integer rowIdx,List<CdsDevDto> cdsDevDtoList,List<String> errorMsgList,List<String> lines){

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    Integer idNumIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"IDNUM");

    Integer mcnameIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"MCNAME");

    Integer mcNoIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"MCNo");

    Integer headNoIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"HeadNo");

    Map<String,Integer> valMap=new HashMap<>(16);

    valMap.put("IDNUM",idNumIdx);

    valMap.put("MCNAME",mcnameIdx);

    valMap.put("MCNo",mcNoIdx);

    valMap.put("HeadNo",headNoIdx);

    List<String> noColumnErrMsgList=validateColumnIndexIsInvalid(valMap);

    if (null!=noColumnErrMsgList&&noColumnErrMsgList.size()>0) {

      errorMsgList.addAll(noColumnErrMsgList);

      return;

    }

    // Data rows end at the first blank line or the next section tag, so rows after a blank line
    // inside a section are not read.
    for (int i=++rowIdx;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (StringUtils.isEmpty(rowData)||rowData.startsWith("[")) {

        break;

      }

      String[] arr=rowData.split("\\s+");

      if (arr.length>=4) {

        CdsDevDto cdsDevDto=new CdsDevDto();

        cdsDevDto.setIdnum(arr[idNumIdx]);

        cdsDevDto.setMcname(arr[mcnameIdx]);

        // A non-numeric MCNo or HeadNo adds smt.msg.0864 with the bad token and the 1-based file
        // line (i+1), but the DTO is still added with that field unset. A decimal such as 2.7 is
        // cut to 2 by intValue.
        BigDecimal mcnoDecimal=SmtPgmAnalysisUtil.strToBigDecimal(arr[mcNoIdx],null);

        if (null==mcnoDecimal) {

          String errMsg=messageHelper.getAsFormat("smt.msg.0864",arr[mcNoIdx],i+1);

          errorMsgList.add(errMsg);

        } else {

          cdsDevDto.setMcno(mcnoDecimal.intValue());

        }

        BigDecimal headNoDecimal=SmtPgmAnalysisUtil.strToBigDecimal(arr[headNoIdx],null);

        if (null==headNoDecimal) {

          String errMsg=messageHelper.getAsFormat("smt.msg.0864",arr[headNoIdx],i+1);

          errorMsgList.add(errMsg);

        } else {

          cdsDevDto.setHead(headNoDecimal.intValue());

        }

        cdsDevDtoList.add(cdsDevDto);

      }

    }

  }

  /**
   * Same first-match, case-insensitive tag lookup as findMachinesRowIdx, for the LotNames tag.
   */
  private Integer findLotNamesRowIdx(List<String> lines){

    String matchStr="[LotNames]";

    Integer rowIdx=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        rowIdx=i;

        break;

      }

    }

    return rowIdx;

  }

  /**
   * Uses only the single line right after the header; the caller's guard ensures that line exists
   * (tag index + 2 is at most the last index). Returns null when the MCFileName column is missing.
   */
  private String parseLotNames(Integer rowIdx,List<String> lines){

    String lotName=null;

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    Integer mcFileNameIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"MCFileName");

    if (mcFileNameIdx==-1) {

      return lotName;

    }

    String rowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] rowDataArr=rowData.split("\\s+");

    lotName=rowDataArr[mcFileNameIdx];

    // One enclosing double quote is stripped from each end, so "LOT1" becomes LOT1. The value is a
    // single whitespace-split token, so it cannot hold spaces.
    if (StringUtils.startsWith(lotName,"\"")) {

      lotName=lotName.substring(1);

    }

    if (StringUtils.endsWith(lotName,"\"")) {

      lotName=lotName.substring(0,lotName.length()-1);

    }

    return lotName;

  }

  /**
   * Same first-match, case-insensitive tag lookup, for the PartsData tag.
   */
  private Integer findPartsDataRowIdx(List<String> lines){

    String matchStr="[PartsData]";

    Integer result=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        result=i;

        break;

      }

    }

    return result;

  }

  /**
   * CHIP becomes mtrlIndex, the key that positions refer to through their PARTS column. NAME
   * becomes mtrlCode, the key the part library matches on. Each value has one surrounding double
   * quote removed by trimChar, and a missing column skips the whole section.
   */
  private void parsePartsDataData(int rowIdx,List<CdsPartDto> cdsPartDtoList,List<String> errorMsgList,List<String> lines){

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    int idNumIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"IDNUM");

    int partNameIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"NAME");

    int chipIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"CHIP");

    int skipIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"SKIP");

    Map<String,Integer> valMap=new HashMap<>(16);

    valMap.put("IDNUM",idNumIdx);

    valMap.put("NAME",partNameIdx);

    valMap.put("CHIP",chipIdx);

    valMap.put("SKIP",skipIdx);

    List<String> noColumnErrMsgList=validateColumnIndexIsInvalid(valMap);

    if (null!=noColumnErrMsgList&&noColumnErrMsgList.size()>0) {

      errorMsgList.addAll(noColumnErrMsgList);

      return;

    }

    for (int i=++rowIdx;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (StringUtils.isEmpty(rowData)||rowData.startsWith("[")) {

        break;

      }

      // The -1 limit keeps trailing empty strings. Rows too short to reach every header column
      // are skipped without an error.
      String[] arr=rowData.split("\\s+",-1);

      if (arr.length<=Collections.max(valMap.values())) {
        continue;
      }

      CdsPartDto cdsPartDto=new CdsPartDto();

      cdsPartDto.setIdnum(trimChar(arr[idNumIdx],'"'));

      cdsPartDto.setMtrlIndex(trimChar(arr[chipIdx],'"'));

      cdsPartDto.setSkip(trimChar(arr[skipIdx],'"'));

      cdsPartDto.setMtrlCode(trimChar(arr[partNameIdx],'"'));

      cdsPartDtoList.add(cdsPartDto);

    }

  }

  /**
   * Same first-match, case-insensitive tag lookup, for the PartsLib tag.
   */
  private Integer findPartsLibRowIdx(List<String> lines){

    String matchStr="[PartsLib]";

    Integer result=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        result=i;

        break;

      }

    }

    return result;

  }

  /**
   * Creates no parts. Each row's PartsName, unquoted, is compared case-insensitively with every
   * part's mtrlCode, and ReelWidth and SendPitch are copied onto all matches. A later row with the
   * same name therefore overwrites an earlier one, and rows with fewer than five tokens are
   * skipped.
   */
  private void parsePartsLibData(int rowIdx,List<CdsPartDto> cdsPartDtoList,List<String> errorMsgList,List<String> lines){

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    int partNameIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PartsName");

    int reelWidthIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"ReelWidth");

    int sendPitchIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"SendPitch");

    Map<String,Integer> valMap=new HashMap<>(16);

    valMap.put("PartsID",partNameIdx);

    valMap.put("ReelWidth",reelWidthIdx);

    valMap.put("SendPitch",sendPitchIdx);

    List<String> noColumnErrMsgList=validateColumnIndexIsInvalid(valMap);

    if (null!=noColumnErrMsgList&&noColumnErrMsgList.size()>0) {

      errorMsgList.addAll(noColumnErrMsgList);

      return;

    }

    for (int i=++rowIdx;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (StringUtils.isEmpty(rowData)||rowData.startsWith("[")) {

        break;

      }

      String[] arr=rowData.split("\\s+");

      if (arr.length>=5) {

        String reelWidth=arr[reelWidthIdx];

        String partName=arr[partNameIdx];

        if (StringUtils.startsWith(partName,"\"")) {
          partName=StringUtils.substring(partName,1);
        }

        if (StringUtils.endsWith(partName,"\"")) {
          partName=StringUtils.substring(partName,0,partName.length()-1);

        }

        String sendPitch=arr[sendPitchIdx];

        for (int x=0;x<cdsPartDtoList.size();x++) {

          CdsPartDto currentCdsPartDto=cdsPartDtoList.get(x);

          if (StringUtils.equalsIgnoreCase(currentCdsPartDto.getMtrlCode(),partName)) {

            currentCdsPartDto.setReelWidth(reelWidth);

            currentCdsPartDto.setSendPitch(sendPitch);

          }

        }

      }

    }

  }

  /**
   * Same first-match, case-insensitive tag lookup, for the StockData tag.
   */
  private int findStockDataRowIdx(List<String> lines){

    String matchStr="[StockData]";

    int result=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        result=i;

        break;

      }

    }

    return result;

  }

  /**
   * All 23 header columns must be present, or the section is skipped with one message per missing
   * column. Values are stored as raw tokens without quote stripping. N becomes posCode; PA to PJ
   * hold part indexes and TA to TJ the matching T codes, one pair per side as read by
   * getStockDataBySide and getTvalueWithSide.
   */
  private void parseStockDataData(int rowIdx,List<CdsStockDto> cdsStockDtoList,List<String> errorMsgList,List<String> lines){

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    int idNumIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"IDNUM");

    int nIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"N");

    int paIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PA");

    int pbIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PB");

    int pcIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PC");

    int pdIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PD");

    int peIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PE");

    int pfIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PF");

    int pgIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PG");

    int phIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PH");

    int piIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PI");

    int pjIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PJ");

    int taIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TA");

    int tbIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TB");

    int tcIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TC");

    int tdIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TD");

    int teIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TE");

    int tfIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TF");

    int tgIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TG");

    int thIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TH");

    int tiIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TI");

    int tjIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"TJ");

    int daIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"DA");

    Map<String,Integer> valMap=new HashMap<>(16);

    valMap.put("IDNUM",idNumIdx);

    valMap.put("N",nIdx);

    valMap.put("PA",paIdx);

    valMap.put("PB",pbIdx);

    valMap.put("PC",pcIdx);

    valMap.put("PD",pdIdx);

    valMap.put("PE",peIdx);

    valMap.put("PF",pfIdx);

    valMap.put("PG",pgIdx);

    valMap.put("PH",phIdx);

    valMap.put("PI",piIdx);

    valMap.put("PJ",pjIdx);

    valMap.put("TA",taIdx);

    valMap.put("TB",tbIdx);

    valMap.put("TC",tcIdx);

    valMap.put("TD",tdIdx);

    valMap.put("TE",teIdx);

    valMap.put("TF",tfIdx);

    valMap.put("TG",tgIdx);

    valMap.put("TH",thIdx);

    valMap.put("TI",tiIdx);

    valMap.put("TJ",tjIdx);

    valMap.put("DA",daIdx);

    List<String> noColumnErrMsgList=validateColumnIndexIsInvalid(valMap);

    if (null!=noColumnErrMsgList&&noColumnErrMsgList.size()>0) {

      errorMsgList.addAll(noColumnErrMsgList);

      return;

    }

    for (int i=++rowIdx;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (StringUtils.isEmpty(rowData)||rowData.startsWith("[")) {

        break;

      }

      String[] arr=rowData.split("\\s+",-1);

      // Rows with fewer than 13 tokens, or too few to reach every header column, are skipped
      // without an error.
      if (arr.length>=13&&arr.length>Collections.max(valMap.values())) {

        CdsStockDto cdsStockDto=new CdsStockDto();

        cdsStockDto.setIdnum(arr[idNumIdx]);

        cdsStockDto.setPosCode(arr[nIdx]);

        cdsStockDto.setPa(arr[paIdx]);

        cdsStockDto.setPb(arr[pbIdx]);

        cdsStockDto.setPc(arr[pcIdx]);

        cdsStockDto.setPd(arr[pdIdx]);

        cdsStockDto.setPe(arr[peIdx]);

        cdsStockDto.setPf(arr[pfIdx]);

        cdsStockDto.setPg(arr[pgIdx]);

        cdsStockDto.setPh(arr[phIdx]);

        cdsStockDto.setPi(arr[piIdx]);

        cdsStockDto.setPj(arr[pjIdx]);

        cdsStockDto.setTa(arr[taIdx]);

        cdsStockDto.setTb(arr[tbIdx]);

        cdsStockDto.setTc(arr[tcIdx]);

        cdsStockDto.setTd(arr[tdIdx]);

        cdsStockDto.setTe(arr[teIdx]);

        cdsStockDto.setTf(arr[tfIdx]);

        cdsStockDto.setTg(arr[tgIdx]);

        cdsStockDto.setTh(arr[thIdx]);

        cdsStockDto.setTi(arr[tiIdx]);

        cdsStockDto.setTj(arr[tjIdx]);

        cdsStockDto.setDa(arr[daIdx]);

        cdsStockDtoList.add(cdsStockDto);

      }

    }

  }

  /**
   * Same first-match, case-insensitive tag lookup, for the PositionData tag.
   */
  private int findPositionDataRowIdx(List<String> lines){

    String matchStr="[PositionData]";

    int result=-1;

    for (int i=0;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (Objects.equals(rowData.toUpperCase(),matchStr.toUpperCase())) {

        result=i;

        break;

      }

    }

    return result;

  }

  /**
   * Builds one CdsPositionDto per row of at least 13 tokens; shorter rows are dropped silently. A
   * non-numeric X, Y or A adds smt.msg.0859 naming the field (A is reported as R) and the 1-based
   * line, and the DTO is still kept with that value unset.
   */
  private void parsePositionDataData(int rowIdx,String mcfilename,List<CdsPartDto> cdsPartDtoList,List<CdsStockDto> cdsStockDtoList,List<CdsPositionDto> cdsPositionDtoList,List<String> errorMsgList,List<String> lines){

    String tmpRowData=StringUtils.trimToEmpty(lines.get(++rowIdx));

    String[] tmpArr=tmpRowData.split("\\s+");

    Integer idNumIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"IDNUM");

    Integer xIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"X");

    Integer yIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"Y");

    Integer aIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"A");

    Integer headIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"HEAD");

    Integer locIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"C");

    Integer boardCodeIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"B");

    Integer sideIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"SIDE");

    Integer puIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PU");

    Integer partsIdx=SmtPgmAnalysisUtil.getColumnIndex(tmpArr,"PARTS");

    Map<String,Integer> valMap=new HashMap<>(16);

    valMap.put("IDNUM",idNumIdx);

    valMap.put("X",xIdx);

    valMap.put("Y",yIdx);

    valMap.put("A",aIdx);

    valMap.put("HEAD",headIdx);

    valMap.put("C",locIdx);

    valMap.put("B",boardCodeIdx);

    valMap.put("SIDE",sideIdx);

    valMap.put("PU",puIdx);

    valMap.put("PARTS",partsIdx);

    List<String> noColumnErrMsgList=validateColumnIndexIsInvalid(valMap);

    if (null!=noColumnErrMsgList&&noColumnErrMsgList.size()>0) {

      errorMsgList.addAll(noColumnErrMsgList);

      return;

    }

    for (int i=++rowIdx;i<lines.size();i++) {

      String rowData=StringUtils.trimToEmpty(lines.get(i));

      if (StringUtils.isEmpty(rowData)||rowData.startsWith("[")) {

        break;

      }

      String[] arr=rowData.split("\\s+",-1);

      if (arr.length>=13) {

        String puIdxStr=StringUtils.trimToEmpty(arr[puIdx]);

        String partsIdxStr=StringUtils.trimToEmpty(arr[partsIdx]);

        // This reduces to dropping the row only when PU and PARTS are both exactly 0. For example,
        // PU 0 with PARTS 3 is kept, and PU 5 with PARTS 0 is kept.
        boolean tmpBool=!StringUtils.equalsIgnoreCase(puIdxStr,"0")||(StringUtils.equalsIgnoreCase(puIdxStr,"0")&&!StringUtils.equalsIgnoreCase(partsIdxStr,"0"));

        if (tmpBool) {

          CdsPositionDto cdsPositionDto=new CdsPositionDto();

          cdsPositionDto.setIdnum(arr[idNumIdx]);

          String xStr=arr[xIdx];

          BigDecimal xDecimal=SmtPgmAnalysisUtil.strToBigDecimal(xStr,null);

          if (null==xDecimal) {

            String errMsg=messageHelper.getAsFormat("smt.msg.0859","X",xStr,i+1);

            errorMsgList.add(errMsg);

          } else {

            cdsPositionDto.setX(xDecimal);

          }

          String yStr=arr[yIdx];

          BigDecimal yDecimal=SmtPgmAnalysisUtil.strToBigDecimal(yStr,null);

          if (null==yDecimal) {

            String errMsg=messageHelper.getAsFormat("smt.msg.0859","Y",yStr,i+1);

            errorMsgList.add(errMsg);

          } else {

            cdsPositionDto.setY(yDecimal);

          }

          String aStr=arr[aIdx];

          BigDecimal aDecimal=SmtPgmAnalysisUtil.strToBigDecimal(aStr,null);

          if (null==aDecimal) {

            String errMsg=messageHelper.getAsFormat("smt.msg.0859","R",aStr,i+1);

            errorMsgList.add(errMsg);

          } else {

            cdsPositionDto.setA(aDecimal);

          }

          cdsPositionDto.setMtrlIndex(arr[partsIdx]);

          cdsPositionDto.setPosCode(arr[puIdx]);

          cdsPositionDto.setSide(arr[sideIdx]);

          cdsPositionDto.setHead(arr[headIdx]);

          cdsPositionDto.setMcfilename(mcfilename);

          String locIdxStr=StringUtils.trimToEmpty(arr[locIdx]);

          // An over-long C value only adds smt.msg.0846 with the column label and size limit; the
          // full, untruncated value is still stored below.
          int pointLocLength=BsColumnDescDef.POINT_LOC.getSize();

          if (locIdxStr.length()>pointLocLength) {

            String pointLocName=messageHelper.getColumn("point_loc");

            String errMsg=messageHelper.getAsFormat("smt.msg.0846",pointLocName,pointLocLength);

            errorMsgList.add(errMsg);

          }

          cdsPositionDto.setPointLoc(locIdxStr);

          cdsPositionDto.setBoardCode(StringUtils.trimToEmpty(arr[boardCodeIdx]));

          cdsPositionDtoList.add(cdsPositionDto);

        }

      }

    }

  }

  /**
   * For each position, looks up stock rows whose P column for the position's side equals its PARTS
   * value, falling back to the first other side from 1 to 10 that has matches. With matches, the
   * stock T code fills reel width, send pitch, position type and pos code. Tray rows at another
   * pos code produce copies, and the original is dropped if only such trays matched. Without
   * matches, the part-library values are used. Flagged positions are then removed, copies appended
   * and sides normalised.
   */
  private void doWithZeroPosCodeAndUpdateCdsPositionDtoData(List<CdsPartDto> cdsPartDtoList,List<CdsStockDto> cdsStockDtoList,List<CdsPositionDto> cdsPositionDtoList,List<String> errorMsgList){

    List<CdsPositionDto> tmpCdsPositionDtoList=new ArrayList<>();

    for (CdsPositionDto cdsPositionDto: cdsPositionDtoList) {

      String parts=cdsPositionDto.getMtrlIndex();

      String pu=cdsPositionDto.getPosCode();

      int side=0;

      // A missing or non-numeric SIDE counts as side 0, which searches the PA column just like
      // side 1.
      if (CoreUtils.isInteger(cdsPositionDto.getSide())) {

        side=Integer.parseInt(cdsPositionDto.getSide());

      }

      // Any matching part is taken, so if several parts share a CHIP value, which one supplies the
      // fallback values is not fixed.
      Optional<CdsPartDto> findAny=cdsPartDtoList

          .stream()

          .filter(x->StringUtils.equalsIgnoreCase(x.getMtrlIndex(),parts))

          .findAny();

      String cdsPartDtoReelWidth=null;

      String cdsPartDtoSendPitch=null;

      if (findAny.isPresent()) {

        CdsPartDto cdsPartDto=findAny.get();

        cdsPartDtoReelWidth=cdsPartDto.getReelWidth();

        cdsPartDtoSendPitch=cdsPartDto.getSendPitch();

      }

      List<CdsStockDto> tmpCdsStockDtoList=getStockDataBySide(side,parts,cdsStockDtoList,errorMsgList);

      // Runs only when the position's own side finds nothing. The fallback keeps the first other
      // side with matches and rewrites SIDE: side 1 with no PA match but a PC match becomes side
      // 3.
      if (null==tmpCdsStockDtoList||tmpCdsStockDtoList.size()<=0) {

        Map<String,Object> tmpResultMap=getStockDataByOtherSide(side,parts,cdsStockDtoList,errorMsgList);

        int newSide=(int) tmpResultMap.get("side");

        tmpCdsStockDtoList=(List<CdsStockDto>) tmpResultMap.get("tmpCdsStockDtoList");

        if (newSide!=side) {

          side=newSide;

          cdsPositionDto.setSide(newSide+"");

        }

      }

      if (null!=tmpCdsStockDtoList&&tmpCdsStockDtoList.size()>0) {

        // With several matching stock rows, their T codes for the side are compared. If they
        // differ, smt.msg.0858 is added once per distinct non-tray code, so a set made only of
        // tray codes adds nothing.
        if (tmpCdsStockDtoList.size()>1) {

          // Copied into an effectively final local so the lambda below can use it.
          Integer sideFinal=side;

          Set<String> tmpTvalueSet=tmpCdsStockDtoList

              .stream()

              .map(x->getTvalueWithSide(x,sideFinal))

              .collect(Collectors.toSet());

          if (tmpTvalueSet.size()>1) {

            for (String set: tmpTvalueSet) {

              if (!isTvalueTray(set)) {

                String errMsg=messageHelper.getAsFormat("smt.msg.0858",parts);

                errorMsgList.add(errMsg);

              }

            }

          }

        }

        List<CdsStockDto> samePosCodeTmpCdsStockDtoList=tmpCdsStockDtoList

            .stream()

            .filter(x->StringUtils.equalsIgnoreCase(x.getPosCode(),pu))

            .collect(Collectors.toList());

        List<CdsStockDto> diffPosCodeTmpCdsStockDtoList=tmpCdsStockDtoList

            .stream()

            .filter(x->!StringUtils.equalsIgnoreCase(x.getPosCode(),pu))

            .collect(Collectors.toList());

        // The position is flagged for removal only when no stock row shares its pos code and at
        // least one other row is a tray; the tray copies made below take its place.
        if (samePosCodeTmpCdsStockDtoList.size()<=0&&diffPosCodeTmpCdsStockDtoList.size()>0) {

          for (CdsStockDto stock: diffPosCodeTmpCdsStockDtoList) {

            String tmpTvalue=getTvalueWithSide(stock,side);

            if (isTvalueTray(tmpTvalue)) {

              cdsPositionDto.setFlag(true);

              break;

            }

          }

        }

        boolean hasChange=false;

        // A stock row at the same pos code wins. The first such row updates the position and stops
        // later non-tray rows from overwriting it.
        if (samePosCodeTmpCdsStockDtoList.size()>0) {

          CdsStockDto cdsStockDto=samePosCodeTmpCdsStockDtoList.get(0);

          updateCdsPositionDtoWithCdsStockDto(cdsPositionDto,cdsStockDto,side);

          hasChange=true;

        }

        for (CdsStockDto stock: diffPosCodeTmpCdsStockDtoList) {

          String currentTvalue=getTvalueWithSide(stock,side);

          // Without a same-code row, each non-tray row at another code updates the position in
          // turn. hasChange stays false in this loop, so the last such row decides.
          if (!isTvalueTray(currentTvalue)&&!hasChange) {

            updateCdsPositionDtoWithCdsStockDto(cdsPositionDto,stock,side);

          } else {

            if (isTvalueTray(currentTvalue)) {

              // Each tray row yields a copy of the position's current bean properties, made by
              // BeanUtils as a shallow copy. The copy is unflagged so the removal step keeps it,
              // then updated from that tray's stock row.
              CdsPositionDto newCdsPositionDto=new CdsPositionDto();

              BeanUtils.copyProperties(cdsPositionDto,newCdsPositionDto);

              newCdsPositionDto.setFlag(false);

              updateCdsPositionDtoWithCdsStockDto(newCdsPositionDto,stock,side);

              tmpCdsPositionDtoList.add(newCdsPositionDto);

            }

          }

        }

      } else {

        // No stock matched on any side. The values come from the part library, or stay null when
        // no part has this CHIP value.
        cdsPositionDto.setReelWidth(cdsPartDtoReelWidth);

        cdsPositionDto.setSendPitch(cdsPartDtoSendPitch);

      }

    }

    // Removal goes through the iterator so the list can shrink during the walk. Copies are
    // appended only afterwards, so none of them can be removed.
    Iterator<CdsPositionDto> iterator=cdsPositionDtoList.iterator();

    while (iterator.hasNext()) {

      CdsPositionDto next=iterator.next();

      if (next.isFlag()) {

        iterator.remove();

      }

    }

    cdsPositionDtoList.addAll(tmpCdsPositionDtoList);

    // Groups by pos code, then by the SIDE string. Within a pos code that has both side 0 and side
    // 1 positions, the side 0 ones move to 1; for example, pos 7 with sides 0 and 1 ends with all
    // on side 1.
    Map<String,Map<String,List<CdsPositionDto>>> collect=cdsPositionDtoList

        .stream()

        .collect(Collectors.groupingBy(CdsPositionDto::getPosCode,Collectors.groupingBy(CdsPositionDto::getSide)));



    for (Map.Entry<String,Map<String,List<CdsPositionDto>>> entry: collect.entrySet()) {

      String position=entry.getKey();

      Map<String,List<CdsPositionDto>> sideListMap=entry.getValue();

      List<CdsPositionDto> side0List=Optional

          .ofNullable(sideListMap.get("0"))

          .orElse(new ArrayList<>());

      List<CdsPositionDto> side1Lis=Optional

          .ofNullable(sideListMap.get("1"))

          .orElse(new ArrayList<>());

      if (side0List.size()>0&&side1Lis.size()>0) {

        side0List.forEach(x->x.setSide("1"));

      }

    }


    // Runs last, so tray positions (posType 2) end on side 0 even after the merge above.
    cdsPositionDtoList.stream().filter(x->x.getPosType()==2).forEach(x->x.setSide("0"));

  }

  /**
   * Tray codes are the integers 1001 to 2020 inclusive. A value that CoreUtils.isInteger rejects
   * counts as 0 and so is never a tray.
   */
  private boolean isTvalueTray(String tValue){

    boolean result=false;

    int tValueInt=0;

    if (CoreUtils.isInteger(tValue)) {

      tValueInt=Integer.parseInt(tValue);

    }

    if (tValueInt>=1001&&tValueInt<=2020) {

      result=true;

    }

    return result;

  }

  /**
   * Decodes the stock's T code for the side. The first two characters pick the reel width through
   * getReelWidth, and the last character picks the send pitch through getSendPitch. T 44 gives
   * reel width 24, send pitch 12, posType 1 and, since 24 > 8, side 0. T 1005 is a tray, posType
   * 2, with reel width 0 (code 10 is unlisted) and send pitch 16.
   */
  private void updateCdsPositionDtoWithCdsStockDto(CdsPositionDto cdsPositionDto,CdsStockDto cdsStockDto,int side){

    String tValue=StringUtils.trimToEmpty(getTvalueWithSide(cdsStockDto,side));

    int tValueInt=0;

    if (CoreUtils.isInteger(tValue)) {

      tValueInt=Integer.parseInt(tValue);

    }

    // For a one-character T value, both slices are that same character, so T 5 gives reel code 5
    // (width 0) and send pitch code 5 (16).
    String left2Char=StringUtils.trimToEmpty(StringUtils.left(tValue,2));

    int reelWidthCode=0;

    if (CoreUtils.isInteger(left2Char)) {

      reelWidthCode=Integer.parseInt(left2Char);

    }

    String right1Char=StringUtils.trimToEmpty(StringUtils.right(tValue,1));

    int sendPitchCode=0;

    if (CoreUtils.isInteger(right1Char)) {

      sendPitchCode=Integer.parseInt(right1Char);

    }

    String reelWidth=getReelWidth(reelWidthCode);

    String sendPitch=getSendPitch(sendPitchCode);

    // The three type ranges do not overlap, so at most one applies; any other code leaves posType
    // as it was.
    if (isTvalueTray(tValueInt+"")) {

      cdsPositionDto.setPosType(2);

    }

    if (tValueInt==10024) {

      cdsPositionDto.setPosType(3);

    }

    if (tValueInt>=23&&tValueInt<=92) {

      cdsPositionDto.setPosType(1);

    }

    // The position takes the stock row's pos code, which is how each tray copy ends up at its own
    // tray's code.
    cdsPositionDto.setPosCode(cdsStockDto.getPosCode());

    cdsPositionDto.setReelWidth(reelWidth);

    cdsPositionDto.setSendPitch(sendPitch);

    // getReelWidth only returns digit strings, so this parse always succeeds.
    Integer reelWidthInt=Integer.parseInt(reelWidth);

    if (side==2) {

      cdsPositionDto.setSide("2");

    }

    // This is applied after the side 2 rule, so a reel wider than 8 moves even a side 2 position
    // to side 0.
    if (reelWidthInt>8) {

      cdsPositionDto.setSide("0");

    }

  }

  /**
   * Sides 0 and 1 both search PA, and sides 2 to 10 search PB to PJ. Any other side adds
   * smt.msg.0866 with the part and side and returns an empty list; the result is never null.
   */
  private List<CdsStockDto> getStockDataBySide(int side,String parts,List<CdsStockDto> cdsStockDtoList,List<String> errorMsgList){

    List<CdsStockDto> tmpCdsStockDtoList=new ArrayList<>();

    if (side==0||side==1) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPa(),parts));

    } else if (side==2) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPb(),parts));

    } else if (side==3) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPc(),parts));

    } else if (side==4) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPd(),parts));

    } else if (side==5) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPe(),parts));

    } else if (side==6) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPf(),parts));

    } else if (side==7) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPg(),parts));

    } else if (side==8) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPh(),parts));

    } else if (side==9) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPi(),parts));

    } else if (side==10) {

      tmpCdsStockDtoList=getTargetListWithPredicate(cdsStockDtoList,x->StringUtils.equalsIgnoreCase(x.getPj(),parts));

    } else {

      String errMsg=messageHelper.getAsFormat("smt.msg.0866",parts,side);

      errorMsgList.add(errMsg);

    }

    return tmpCdsStockDtoList;

  }

  /**
   * Tries sides 1 to 10 in order, skipping the side already searched; side 0 is treated as 1
   * because both use PA. Returns the first side with matches together with its rows. If nothing
   * matches, the map holds the original side and an empty list, so the caller leaves SIDE
   * unchanged.
   */
  private Map<String,Object> getStockDataByOtherSide(int side,String parts,List<CdsStockDto> cdsStockDtoList,List<String> errorMsgList){

    Map<String,Object> resultMap=new HashMap<>(16);

    List<CdsStockDto> tmpCdsStockDtoList=new ArrayList<>();

    resultMap.put("side",side);

    resultMap.put("tmpCdsStockDtoList",tmpCdsStockDtoList);

    for (int i=1;i<=10;i++) {

      if (side==0) {

        side=1;

      }

      if (side!=i) {

        tmpCdsStockDtoList=getStockDataBySide(i,parts,cdsStockDtoList,errorMsgList);

        if (null!=tmpCdsStockDtoList&&tmpCdsStockDtoList.size()>0) {

          resultMap.put("side",i);

          resultMap.put("tmpCdsStockDtoList",tmpCdsStockDtoList);

          return resultMap;

        }

      }

    }

    return resultMap;

  }

  /**
   * Each code is checked on its own. An unlisted code, including a non-numeric prefix that the
   * caller turned into 0, yields "0".
   */
  private String getReelWidth(Integer reelWidthCode){

    String reelWidth="0";

    if (reelWidthCode==23||reelWidthCode==24||reelWidthCode==25) {

      reelWidth="8";

    }

    if (reelWidthCode==28||reelWidthCode==29) {

      reelWidth="12";

    }

    if (reelWidthCode==36||reelWidthCode==37) {

      reelWidth="16";

    }

    if (reelWidthCode==44) {

      reelWidth="24";

    }

    if (reelWidthCode==52) {

      reelWidth="32";

    }

    if (reelWidthCode==60) {

      reelWidth="44";

    }

    if (reelWidthCode==68) {

      reelWidth="56";

    }

    if (reelWidthCode==76) {

      reelWidth="72";

    }

    if (reelWidthCode==84) {

      reelWidth="88";

    }

    if (reelWidthCode==92) {

      reelWidth="104";

    }

    return reelWidth;

  }

  /**
   * A non-digit last character reaches here as 0 and so gives 36, not 0. A single digit always
   * hits one of the ten listed cases.
   */
  private String getSendPitch(int sendPitchCode){

    String sendPitc="0";

    if (sendPitchCode==0) {

      sendPitc="36";

    }

    if (sendPitchCode==1) {

      sendPitc="2";

    }

    if (sendPitchCode==2) {

      sendPitc="4";

    }

    if (sendPitchCode==3) {

      sendPitc="8";

    }

    if (sendPitchCode==4) {

      sendPitc="12";

    }

    if (sendPitchCode==5) {

      sendPitc="16";

    }

    if (sendPitchCode==6) {

      sendPitc="20";

    }

    if (sendPitchCode==7) {

      sendPitc="24";

    }

    if (sendPitchCode==8) {

      sendPitc="28";

    }

    if (sendPitchCode==9) {

      sendPitc="32";

    }

    return sendPitc;

  }

  /**
   * Collects the matches into a new list, separate from the source list.
   */
  private <T> List<T> getTargetListWithPredicate(List<T> list,Predicate<T> predicate){

    return list

        .stream()

        .filter(x->predicate.test(x))

        .collect(Collectors.toList());

  }

  /**
   * Mirrors the column choice of getStockDataBySide: sides 0 and 1 read TA, sides 2 to 10 read TB
   * to TJ, and any other side yields an empty string.
   */
  private String getTvalueWithSide(CdsStockDto cdsStockDto,Integer side){

    String tValue=null;

    if (side==0||side==1) {

      tValue=cdsStockDto.getTa();

    } else if (side==2) {

      tValue=cdsStockDto.getTb();

    } else if (side==3) {

      tValue=cdsStockDto.getTc();

    } else if (side==4) {

      tValue=cdsStockDto.getTd();

    } else if (side==5) {

      tValue=cdsStockDto.getTe();

    } else if (side==6) {

      tValue=cdsStockDto.getTf();

    } else if (side==7) {

      tValue=cdsStockDto.getTg();

    } else if (side==8) {

      tValue=cdsStockDto.getTh();

    } else if (side==9) {

      tValue=cdsStockDto.getTi();

    } else if (side==10) {

      tValue=cdsStockDto.getTj();

    } else {

      tValue="";

    }

    return tValue;

  }

  /**
   * Adds one smt.msg.0841 message per column whose index is -1, treating -1 as a missing header.
   * The map is a HashMap, so the message order does not follow the header order. Never returns
   * null.
   */
  private List<String> validateColumnIndexIsInvalid(Map<String,Integer> idxMap){

    List<String> errMsgList=new ArrayList<>();

    for (Map.Entry<String,Integer> entry: idxMap.entrySet()) {

      if (entry.getValue()==-1) {

        String errMsg=messageHelper.getAsFormat("smt.msg.0841",entry.getKey());

        errMsgList.add(errMsg);

      }

    }

    return errMsgList;

  }

  /**
   * Replaces a first or last character equal to r with a newline, which trimToEmpty then strips
   * along with any surrounding whitespace. A quoted AB becomes AB, and a lone quote becomes an
   * empty string. Expects a non-empty string, since both ends are read directly.
   */
  public String trimChar(String x,char r){

    char[] charArray=x.toCharArray();

    char start=charArray[0];

    char end=charArray[charArray.length-1];

    if (Objects.equals(start,r)) {

      start='\n';

      charArray[0]=start;

    }

    if (Objects.equals(end,r)) {

      end='\n';

      charArray[charArray.length-1]=end;

    }

    return StringUtils.trimToEmpty(String.valueOf(charArray));

  }

}
