/*
 * Parses a plain-text placement program, split into bracketed sections, into four DTO lists and a
 * list of error rows. cmCommonAnalysisMethod decodes the uploaded bytes into lines. For each
 * section it finds the header line, reads the title row below it to map column names to positions,
 * and reads data rows until a blank line or the next bracketed header. Sections are handled in a
 * fixed order because [PartsLib] only annotates parts already read from [PartsData], and
 * [PositionData] needs the [StockData] entries and the file name from [LotNames]. Missing columns,
 * unparsable numbers and oversized values are collected as message rows rather than thrown, so one
 * bad section does not stop the others.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class PanasonicCmCommon {

    /**
     * Held for the life of the instance; within this class it is read only in the constructor.
     */
    private AppBeanContext appBeanContext;

    /**
     * Builds every localized error text and column label here, through getAsFormat with a message
     * key and arguments, and through getColumn for the point location label.
     */
    private MessageHelper messageHelper;

    /**
     * Takes the message helper from the context once so every later call reuses it; the context
     * must not be null.
     */
    public PanasonicCmCommon(AppBeanContext appBeanContext) {
        this.appBeanContext = appBeanContext;
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * 查找[Machines]所在的索引
     */
    private Integer findMachinesRowIdx(List<String> lines) {
        // Headers are matched after trimming and upper-casing both sides, so an indented
        // "[machines]" also counts. Only the first occurrence is used, and -1 means the section is
        // absent, which the caller checks before parsing.
        String matchStr = "[Machines]";
        Integer rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                rowIdx = i;
                break;
            }
        }
        return rowIdx;
    }

    /**
     * 解析[Machines]的数据
     */
    private void parseMachinesData(
        int rowIdx, List<CdsDevDto> cdsDevDtoList, List<DataRow> errorMsgList, List<String> lines
    ) {

        // 标题行
        rowIdx++;
        // The title row sits directly under the header. The positions of its whitespace-separated
        // names are later used to index each data row, so the columns may appear in any order.
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        int idNumIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "IDNUM");
        int mcnameIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "MCNAME");
        int mcNoIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "MCNo");
        int headNoIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "HeadNo");

        Map<String, Integer> valMap = new HashMap<>(16);
        valMap.put("IDNUM", idNumIdx);
        valMap.put("MCNAME", mcnameIdx);
        valMap.put("MCNo", mcNoIdx);
        valMap.put("HeadNo", headNoIdx);
        // Each of the four columns that is missing (index -1) adds one SMT0841 row, and the whole
        // section is skipped, because data rows cannot be indexed without every position.
        List<DataRow> noColumnErrMsgList = this.validateColumnIndexIsInvalid(valMap);
        if (null != noColumnErrMsgList && noColumnErrMsgList.size() > 0) {
            errorMsgList.addAll(noColumnErrMsgList);
            return;
        }

        // 数据
        rowIdx++;
        // Reading stops at the first blank line or the next section header; later lines are never
        // read here, even if more machine rows follow.
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            if (rowData.startsWith("[")) {
                break;
            }
            String[] arr = rowData.split("\\s+");
            // Rows with fewer than four fields are ignored without recording an error.
            if (arr.length >= 4) {
                CdsDevDto cdsDevDto = new CdsDevDto();
                cdsDevDto.setIdnum(arr[idNumIdx]);
                cdsDevDto.setMcname(arr[mcnameIdx]);
                // MCNo
                BigDecimal mcnoDecimal = SmtPgmAnalysisUtil.strToBigDecimal(arr[mcNoIdx],null);
                if (null == mcnoDecimal) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0864", new Object[] {arr[mcNoIdx], (i + 1)});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0864");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);
                }else {
                    cdsDevDto.setMcno(mcnoDecimal.intValue());
                }
                // HeadNo
                BigDecimal headNoDecimal = SmtPgmAnalysisUtil.strToBigDecimal(arr[headNoIdx],null);
                if (null == headNoDecimal) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0864", new Object[] {arr[headNoIdx], (i + 1)});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0864");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);
                }else {
                    cdsDevDto.setHead(headNoDecimal.intValue());
                }
                
                // The entry is added even when MCNo or HeadNo failed, so callers must consult
                // errorMsgList rather than assume every entry is complete.
                cdsDevDtoList.add(cdsDevDto);
            }
        }
    }

    /**
     * 查找[LotNames]所在的索引
     */
    private Integer findLotNamesRowIdx(List<String> lines) {
        // Uses the same first-match, case-insensitive lookup as the other section finders; returns
        // -1 when no [LotNames] line exists.
        String matchStr = "[LotNames]";
        Integer rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                rowIdx = i;
                break;
            }
        }
        return rowIdx;
    }

    /**
     * 解析[LotNames]的数据
     */
    private String parseLotNames(Integer rowIdx, List<String> lines) {
        // Stays null when the title row has no MCFileName column; the caller then passes that null
        // on as each position's file name.
        String lotName = null;

        // 标题行
        rowIdx++;
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        Integer mcFileNameIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "MCFileName");
        if (mcFileNameIdx == -1) {
            return lotName;
        }

        // 数据
        rowIdx++;
        // Only the first row after the title is read, so a section with several rows yields only
        // its first lot. Unlike the other parsers there is no blank-line or header check, and the
        // caller's bounds test ensures this row exists.
        String rowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] rowDataArr = rowData.split("\\s+");
        lotName = rowDataArr[mcFileNameIdx];
        // One double quote is removed from each end independently: "\"PCB01\"" becomes PCB01, and
        // a value with only a leading quote loses just that one.
        if (StringUtils.startsWith(lotName, "\"")) {
            lotName = lotName.substring(1);
        }
        if (StringUtils.endsWith(lotName, "\"")) {
            lotName = lotName.substring(0, lotName.length() - 1);
        }

        return lotName;
    }

    /**
     * 查找[PartsData]所在的索引
     * 
     * @param lines 文件内容
     * @return 索引
     */
    private Integer findPartsDataRowIdx(List<String> lines) {
        // Returns the index of the first line equal to the header, ignoring case and surrounding
        // whitespace, or -1.
        String matchStr = "[PartsData]";
        Integer result = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 解析[PartsData]的数据
     */
    private void parsePartsDataData(
        int rowIdx, List<CdsPartDto> cdsPartDtoList, List<DataRow> errorMsgList, List<String> lines
    ) {

        // 标题行
        rowIdx++;
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        // CHIP becomes mtrlIndex, the key that [PartsLib] later matches, and NAME becomes
        // mtrlCode.
        int idNumIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "IDNUM");
        int partNameIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "NAME");
        int chipIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "CHIP");
        int skipIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "SKIP");

        Map<String, Integer> valMap = new HashMap<>(16);
        valMap.put("IDNUM", idNumIdx);
        valMap.put("NAME", partNameIdx);
        valMap.put("CHIP", chipIdx);
        valMap.put("SKIP", skipIdx);
        // If any of the four titles is missing, one SMT0841 row is recorded per missing name and
        // no parts are read.
        List<DataRow> noColumnErrMsgList = this.validateColumnIndexIsInvalid(valMap);
        if (null != noColumnErrMsgList && noColumnErrMsgList.size() > 0) {
            errorMsgList.addAll(noColumnErrMsgList);
            return;
        }

        // 数据
        rowIdx++;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            if (rowData.startsWith("[")) {
                break;
            }
            // The row was trimmed, so splitting yields no empty fields, which trimChar needs
            // because it reads the first character without a check.
            String[] arr = rowData.split("\\s+", -1);
            // A row must reach the highest required column. With columns at 0, 1, 4 and 6 it needs
            // at least seven fields; shorter rows are skipped without an error.
            if (arr.length <= Collections.max(valMap.values())) {
                continue;
            }
            CdsPartDto cdsPartDto = new CdsPartDto();
            // Each value loses one leading and one trailing double quote, so "\"C1005\"" is stored
            // as C1005.
            cdsPartDto.setIdnum(this.trimChar(arr[idNumIdx], '"'));
            cdsPartDto.setMtrlIndex(this.trimChar(arr[chipIdx], '"'));
            cdsPartDto.setSkip(this.trimChar(arr[skipIdx], '"'));
            cdsPartDto.setMtrlCode(this.trimChar(arr[partNameIdx], '"'));

            cdsPartDtoList.add(cdsPartDto);
        }
    }

    /**
     * 查找[PartsLib]所在的索引
     * 
     * @param lines 文件内容
     * @return 索引
     */
    private Integer findPartsLibRowIdx(List<String> lines) {
        // Same lookup pattern as the other finders; -1 tells the caller to leave the parts
        // untouched.
        String matchStr = "[PartsLib]";
        Integer result = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 解析[PartsLib]的数据
     */
    private void parsePartsLibData(
        int rowIdx, List<CdsPartDto> cdsPartDtoList, List<DataRow> errorMsgList, List<String> lines
    ) {

        // 标题行
        rowIdx++;
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        // partNameIdx holds the PartsID column, which is the match key, and chipIdx holds the
        // ReelWidth column, which is the copied value.
        int partNameIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "PartsID");
        int chipIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "ReelWidth");

        Map<String, Integer> valMap = new HashMap<>(16);
        valMap.put("PartsID", partNameIdx);
        valMap.put("ReelWidth", chipIdx);
        List<DataRow> noColumnErrMsgList = this.validateColumnIndexIsInvalid(valMap);
        if (null != noColumnErrMsgList && noColumnErrMsgList.size() > 0) {
            errorMsgList.addAll(noColumnErrMsgList);
            return;
        }

        // 数据
        rowIdx++;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            if (rowData.startsWith("[")) {
                break;
            }
            String[] arr = rowData.split("\\s+");
            // Rows need at least five fields; shorter ones are skipped without an error.
            if (arr.length >= 5) {
                String chip = arr[chipIdx];
                String partName = arr[partNameIdx];
                // 寻找cdsPartDtoList
                for (int x = 0; x < cdsPartDtoList.size(); x++) {
                    CdsPartDto currentCdsPartDto = cdsPartDtoList.get(x);
                    if (Objects.equals(currentCdsPartDto.getMtrlIndex(), partName)) {
                        currentCdsPartDto.setFedDesc(chip);
                    }
                }

            }
        }
    }

    /**
     * 查找[StockData]所在的索引
     * 
     * @param lines 文件内容
     * @return 索引
     */
    private Integer findStockDataRowIdx(List<String> lines) {
        // Located only after the parts sections, but the search still starts from the top of the
        // file.
        String matchStr = "[StockData]";
        Integer result = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 解析[StockData]的数据
     */
    private void parseStockDataData(
        Integer rowIdx, List<CdsStockDto> cdsStockDtoList, List<DataRow> errorMsgList, List<String> lines
    ) {

        // 标题行
        rowIdx++;
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        // N gives the position code. PA and PB are the keys that [PositionData] checks its PARTS
        // value against, and DA decides the side for a PA match.
        int idNumIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "IDNUM");
        int nIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "N");
        int paIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "PA");
        int pbIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "PB");
        int taIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "TA");
        int tbIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "TB");
        int daIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "DA");

        Map<String, Integer> valMap = new HashMap<>(16);
        valMap.put("IDNUM", idNumIdx);
        valMap.put("N", nIdx);
        valMap.put("PA", paIdx);
        valMap.put("PB", pbIdx);
        valMap.put("TA", taIdx);
        valMap.put("TB", tbIdx);
        valMap.put("DA", daIdx);
        // Seven titles are required here; any that are missing are reported as SMT0841 and leave
        // cdsStockDtoList empty for the position lookup.
        List<DataRow> noColumnErrMsgList = this.validateColumnIndexIsInvalid(valMap);
        if (null != noColumnErrMsgList && noColumnErrMsgList.size() > 0) {
            errorMsgList.addAll(noColumnErrMsgList);
            return;
        }

        // 数据
        rowIdx++;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            if (rowData.startsWith("[")) {
                break;
            }
            String[] arr = rowData.split("\\s+", -1);
            // Rows with fewer than 13 fields, or too few to reach every title column, are skipped.
            // Values are kept as written, quotes included, and are matched that way against PARTS
            // in [PositionData].
            if (arr.length >= 13 && arr.length > Collections.max(valMap.values())) {

                CdsStockDto cdsStockDto = new CdsStockDto();
                cdsStockDto.setIdnum(arr[idNumIdx]);
                cdsStockDto.setPosCode(arr[nIdx]);
                cdsStockDto.setPa(arr[paIdx]);
                cdsStockDto.setPb(arr[pbIdx]);
                cdsStockDto.setTa(arr[taIdx]);
                cdsStockDto.setTb(arr[tbIdx]);
                cdsStockDto.setDa(arr[daIdx]);

                cdsStockDtoList.add(cdsStockDto);
            }
        }
    }

    /**
     * 查找[PositionData]所在的索引
     */
    private int findPositionDataRowIdx(List<String> lines) {
        // Returns a primitive -1 when absent, like the boxed results of the other finders.
        String matchStr = "[PositionData]";
        int result = -1;
        for (int i = 0; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (Objects.equals(rowData.toUpperCase(), matchStr.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 解析[PositionData]的数据
     */
    private void parsePositionDataData(
        int rowIdx, String mcfilename, List<CdsStockDto> cdsStockDtoList, List<CdsPositionDto> cdsPositionDtoList,
        List<DataRow> errorMsgList, List<String> lines
    ) {

        // 标题行
        rowIdx++;
        String tmpRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] tmpArr = tmpRowData.split("\\s+");
        // C becomes the point location and B the board code. PU, PARTS and SIDE together decide
        // the position code and side below.
        int idNumIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "IDNUM");
        int xIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "X");
        int yIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "Y");
        int aIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "A");
        int headIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "HEAD");
        int locIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "C");
        int boardCodeIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "B");
        int sideIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "SIDE");
        int puIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "PU");
        int partsIdx = SmtPgmAnalysisUtil.getColumnIndex(tmpArr, "PARTS");

        Map<String, Integer> valMap = new HashMap<>(16);
        valMap.put("IDNUM", idNumIdx);
        valMap.put("X", xIdx);
        valMap.put("Y", yIdx);
        valMap.put("A", aIdx);
        valMap.put("HEAD", headIdx);
        valMap.put("C", locIdx);
        valMap.put("B", boardCodeIdx);
        valMap.put("SIDE", sideIdx);
        valMap.put("PU", puIdx);
        valMap.put("PARTS", partsIdx);
        // A missing title among these ten stops the section, so no positions are produced, and
        // SMT0841 rows are recorded.
        List<DataRow> noColumnErrMsgList = this.validateColumnIndexIsInvalid(valMap);
        if (null != noColumnErrMsgList && noColumnErrMsgList.size() > 0) {
            errorMsgList.addAll(noColumnErrMsgList);
            return;
        }

        // 数据
        rowIdx++;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            if (rowData.startsWith("[")) {
                break;
            }
            String[] arr = rowData.split("\\s+", -1);
            // Rows with fewer than 13 fields are skipped without an error.
            if (arr.length >= 13) {

                String puIdxStr = StringUtils.trimToEmpty(arr[puIdx]);
                String partsIdxStr = StringUtils.trimToEmpty(arr[partsIdx]);
                // The expression reduces to this: a row is dropped only when both PU and PARTS are
                // "0". The second disjunct is reached only when PU is "0".
                boolean tmpBool = (!StringUtils.equalsIgnoreCase(puIdxStr, "0"))
                    || (StringUtils.equalsIgnoreCase(puIdxStr, "0")
                        && (!StringUtils.equalsIgnoreCase(partsIdxStr, "0")));
                if (tmpBool) {

                    String sideIdxStr = StringUtils.trimToEmpty(arr[sideIdx]);
                    String aPosCode = null;
                    String aSide = null;
                    // When PU is "0" but PARTS is not, the stock table decides. A stock entry
                    // whose PA equals PARTS, ignoring case, gives its N as the code, with side "1"
                    // if its DA is "0" and "0" otherwise. Failing that, a PB match gives its N
                    // with side "2". With neither, the raw PU and SIDE are used. Example: PARTS
                    // "7" against stock PA "7", N "15", DA "0" yields code 15, side 1.
                    if (StringUtils.equalsIgnoreCase(puIdxStr, "0")
                        && (!StringUtils.equalsIgnoreCase(partsIdxStr, "0"))) {
                        // If several stock entries share the same PA, the findAny contract does
                        // not fix which one supplies the code and side.
                        Optional<CdsStockDto> paFindAny = cdsStockDtoList.stream()
                            .filter(x -> StringUtils.equalsIgnoreCase(x.getPa(), partsIdxStr)).findAny();
                        if (paFindAny.isPresent()) {
                            CdsStockDto cdsStockDto = paFindAny.get();
                            aPosCode = cdsStockDto.getPosCode();
                            aSide = StringUtils.equalsIgnoreCase(cdsStockDto.getDa(), "0") ? "1" : "0";
                        } else {
                            Optional<CdsStockDto> pbFindAny = cdsStockDtoList.stream()
                                .filter(x -> StringUtils.equalsIgnoreCase(x.getPb(), partsIdxStr)).findAny();
                            if (pbFindAny.isPresent()) {
                                CdsStockDto cdsStockDto = pbFindAny.get();
                                aPosCode = cdsStockDto.getPosCode();
                                aSide = "2";
                            } else {
                                aPosCode = puIdxStr;
                                aSide = sideIdxStr;
                            }
                        }
                    } else {
                        // With a nonzero PU, PU itself is the position code and SIDE is used as
                        // written.
                        aPosCode = puIdxStr;
                        aSide = sideIdxStr;
                    }

                    CdsPositionDto cdsPositionDto = new CdsPositionDto();
                    cdsPositionDto.setIdnum(arr[idNumIdx]);
                    // X
                    String xStr = arr[xIdx];
                    // X, Y and A are parsed the same way. A failure adds SMT0859 with the axis
                    // label (A is reported as "R"), the text and the 1-based line. The field stays
                    // unset and the row is still kept.
                    BigDecimal xDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xStr,null);
                    if (null == xDecimal) {
                        String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[] {"X", xStr, (i + 1)});
                        DataRow errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0859");
                        errRow.setObject("msg", errMsg);
                        errorMsgList.add(errRow);
                    }else {
                        cdsPositionDto.setX(xDecimal);
                    }
                    // Y
                    String yStr = arr[yIdx];
                    BigDecimal yDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yStr,null);
                    if (null == yDecimal) {
                        String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[] {"Y", yStr, (i + 1)});
                        DataRow errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0859");
                        errRow.setObject("msg", errMsg);
                        errorMsgList.add(errRow);
                    }else {
                        cdsPositionDto.setY(yDecimal);
                    }
                    // R
                    String aStr = arr[aIdx];
                    BigDecimal aDecimal = SmtPgmAnalysisUtil.strToBigDecimal(aStr,null);
                    if (null == aDecimal) {
                        String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[] {"R", aStr, (i + 1)});
                        DataRow errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0859");
                        errRow.setObject("msg", errMsg);
                        errorMsgList.add(errRow);
                    }else {
                        cdsPositionDto.setA(aDecimal);
                    }
                    // PARTS is stored as written, quotes included. mcfilename is null when
                    // [LotNames] was absent or lacked MCFileName.
                    cdsPositionDto.setMtrlIndex(arr[partsIdx]);
                    cdsPositionDto.setPosCode(aPosCode);
                    cdsPositionDto.setSide(aSide);
                    cdsPositionDto.setHead(arr[headIdx]);
                    cdsPositionDto.setMcfilename(mcfilename);

                    String locIdxStr = StringUtils.trimToEmpty(arr[locIdx]);
                    // A point location longer than the POINT_LOC column size records SMT0846 with
                    // the column label and limit, but no line number. The full value is still
                    // stored below, so only the error list flags oversized values.
                    int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();
                    if (locIdxStr.length() > pointLocLength) {
                        String pointLocName = messageHelper.getColumn("point_loc");
                        String errMsg =
                            messageHelper.getAsFormat("smt.msg.0846", new Object[] {pointLocName, pointLocLength});
                        DataRow errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0846");
                        errRow.setObject("msg", errMsg);
                        errorMsgList.add(errRow);
                    }
                    cdsPositionDto.setPointLoc(locIdxStr);
                    cdsPositionDto.setBoardCode(StringUtils.trimToEmpty(arr[boardCodeIdx]));

                    cdsPositionDtoList.add(cdsPositionDto);
                }

            }
        }
    }

    /**
     * Returns one SMT0841 row per entry whose index is -1, naming the missing column; an empty
     * list means every column was found. HashMap iteration order is unspecified, so these rows
     * come in no fixed order.
     */
    private List<DataRow> validateColumnIndexIsInvalid(Map<String, Integer> idxMap) {
        List<DataRow> errMsgList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : idxMap.entrySet()) {
            if (entry.getValue() == -1) {
                String errMsg = this.messageHelper.getAsFormat("smt.msg.0841", new Object[] {entry.getKey()});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0841");
                errRow.setObject("msg", errMsg);
                errMsgList.add(errRow);
            }
        }
        return errMsgList;
    }

    /**
     * Overwrites the first and/or last character with a newline when it equals r, then lets
     * trimToEmpty remove it. For example, ("\"ABC\"", '"') becomes "\nABC\n" and then "ABC". Only
     * one character per end goes, trimToEmpty also strips other leading or trailing whitespace,
     * and a lone quote becomes "". x must be non-null and non-empty, since charArray[0] is read
     * unconditionally.
     */
    public String trimChar(String x, char r) {
        char[] charArray = x.toCharArray();
        char start = charArray[0];
        char end = charArray[charArray.length - 1];
        if (Objects.equals(start, r)) {
            start = '\n';
            charArray[0] = start;
        }
        if (Objects.equals(end, r)) {
            end = '\n';
            charArray[charArray.length - 1] = end;
        }
        return StringUtils.trimToEmpty(String.valueOf(charArray));
    }

    /**
     * Expects att_data bytes and an optional encode_code. Returns a DataRow holding the four DTO
     * lists and errorMsgList, any of which may be empty. A read or charset failure is rethrown as
     * BusinessException, while problems found by the checks go to errorMsgList.
     */
    public DataRow cmCommonAnalysisMethod(DataRow paramMap) {

        DataRow resultMap = DataRowImpl.create();

        byte[] attData = paramMap.getBytes("att_data");
        DataRow proPrmRow = paramMap.getObject("pro_prm", DataRow.class);
        // Falls back to UTF-8 when encode_code is missing or empty. An unknown charset name makes
        // Charset.forName throw inside the try, so it too surfaces as BusinessException.
        String charsetStr =
            paramMap.existsAndNotEmpty("encode_code") ? paramMap.getString("encode_code") : StandardCharsets.UTF_8.toString();
        List<CdsDevDto> cdsDevDtoList = new ArrayList<>();
        List<CdsPartDto> cdsPartDtoList = new ArrayList<>();
        List<CdsPositionDto> cdsPositionDtoList = new ArrayList<>();
        List<CdsStockDto> cdsStockDtoList = new ArrayList<>();
        int rowIdx = -1;

        List<String> lines = null;
        try {
            lines = (List) TextFileUtils.readLines(attData, Charset.forName(charsetStr));
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        int rows = lines.size();
        // Shared by every section, so errors accumulate in parse order and one section's problems
        // do not stop the later ones.
        List<DataRow> errorMsgList = new ArrayList<>();

        // 记录文件的表文件名, 用于后续填充在position上
        String mcfilename = null;

        // 查找[Machines]所在的索引
        rowIdx = this.findMachinesRowIdx(lines);
        // The bound leaves room for a title row and at least one data row. With 10 lines, a header
        // at index 7 passes (8 < 9), but one at index 8 fails (9 < 9 is false), so that section is
        // neither parsed nor reported.
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[Machines]的数据
            this.parseMachinesData(rowIdx, cdsDevDtoList, errorMsgList, lines);
        }

        // 查找[LotNames]所在的索引
        rowIdx = this.findLotNamesRowIdx(lines);
        // If the section is absent, too short or lacks MCFileName, mcfilename stays null.
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[LotNames]的数据
            mcfilename = this.parseLotNames(rowIdx, lines);
        }

        // 查找[PartsData]所在的索引
        rowIdx = this.findPartsDataRowIdx(lines);
        // Must run before [PartsLib], which only fills fedDesc on entries this step creates.
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[PartsData]的数据
            this.parsePartsDataData(rowIdx, cdsPartDtoList, errorMsgList, lines);
        }

        // 查找[PartsLib]所在的索引
        rowIdx = this.findPartsLibRowIdx(lines);
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[PartsLib]的数据
            this.parsePartsLibData(rowIdx, cdsPartDtoList, errorMsgList, lines);
        }

        // 查找[StockData]所在的索引
        rowIdx = this.findStockDataRowIdx(lines);
        // Runs before [PositionData] because position rows search cdsStockDtoList by PA and PB. An
        // absent stock section leaves it empty, so every lookup falls back to PU and SIDE.
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[StockData]的数据
            this.parseStockDataData(rowIdx, cdsStockDtoList, errorMsgList, lines);
        }

        // 查找[PositionData]所在的索引
        rowIdx = this.findPositionDataRowIdx(lines);
        if (rowIdx > -1 && rowIdx + 1 < rows - 1) {
            // 解析[PositionData]的数据
            this.parsePositionDataData(rowIdx, mcfilename, cdsStockDtoList, cdsPositionDtoList, errorMsgList, lines);
        }

        // 结果
        resultMap.setObject("cdsDevDtoList", cdsDevDtoList);
        resultMap.setObject("cdsPartDtoList", cdsPartDtoList);
        resultMap.setObject("cdsPositionDtoList", cdsPositionDtoList);
        resultMap.setObject("cdsStockDtoList", cdsStockDtoList);
        resultMap.setObject("errorMsgList", errorMsgList);
        return resultMap;
    }
}
