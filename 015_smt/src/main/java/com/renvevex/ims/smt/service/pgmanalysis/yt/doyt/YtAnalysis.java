/*
 * Parses a placement-program text file, held in the att_data bytes of a row, into one DataRow per
 * placement point. Each row carries the device code, material code, feeder position, sub code,
 * coordinates and skip flag. parseAtt runs a fixed order: it checks the current device against the
 * device table, reads and filters the lines, and counts the rows under the circuit-configuration
 * block. It then builds location DTOs from the placement block and material DTOs from the pick
 * block, copies feeder data from materials onto locations, and turns the positioned points into
 * result rows. All section scanners share the filtered, blank-padded line list and treat a blank
 * line as the end of a section.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt.doyt;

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
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.yt.dto.DsMtrlDto;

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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result rows come only from placement points that got a feeder position from pick data, and a
 * failed device check stops parsing before the file is read.
 */
public class YtAnalysis extends AbstractPgmAnalysis {
    private Logger logger = LoggerFactory.getLogger(YtAnalysis.class);

    /**
     * Supplies the formatted error texts for the device check and is taken once from the bean
     * context in the constructor.
     */
    private MessageHelper messageHelper;

    public YtAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);

        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * 解析料号对应的Att文件
     *
     * @param attRow
     * @return
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        // Holds either the device-check errors alone or, after a full parse, the result rows
        // together with the error list.
        ParserResult result = new ParserResult();

        String encodeCode = getEncodeCode();

        // The charset comes from the encode_code setting in pro_prm and falls back to GBK when
        // that setting is empty; an unknown name makes Charset.forName throw before any parsing.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : Charset.forName("GBK");
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        // Number of numbered rows under the circuit-configuration block; every placement row is
        // later copied this many times, once per circuit.
        int jbCnt = 0;

        //1. 先校验设备是否合法
        proDevCodeIsOk(errorMsgList);
        // A failed device check returns at once with only the error rows, so the file bytes are
        // never read.
        if (null != errorMsgList && errorMsgList.size() > 0) {
            result.addErrorList(errorMsgList);
            return result;
        }

        List<DsMtrlDto> dsMtrlList = new ArrayList<>();
        List<DsLocDto> dsLocList = new ArrayList<>();

        //2. 将att文件内容转为List<String>
        List<String> fileContentList = new ArrayList<>();
        List<String> lines = null;
        try {
            // Read failures are rethrown as BusinessException, keeping the original message and
            // cause.
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        //3. 迭代文本内容将其有效内容剥离出来存放到fileContentList中
        iteratorToAddFileContent(fileContentList, lines);

        //4. 追加4行空行
        for (int k = 0; k <= 3; k++) {
            // The four trailing blanks make every section scan end on an empty line and keep the
            // fixed look-ahead offsets (header+2, header+3) inside the list when a keyword sits
            // near the end.
            fileContentList.add("");
        }
        // cnts includes the four padding lines, so the guards below compare against the padded
        // size.
        Integer cnts = fileContentList.size();

        //4. 找到电路配置位置
        Integer lstIdx = findDlpzInFileContent(fileContentList);
        // After filtering, the block reads keyword, blank, column header, numbered rows, so
        // counting starts at keyword+3 and stops at the first blank. Example: two numbered rows
        // under the header give jbCnt = 2.
        if (lstIdx > -1) {
            //前面探测到"[电路配置]"关键字匹配
            for (int k = lstIdx + 3; k <= cnts - 1; k++) {
                if (StringUtils.isEmpty(fileContentList.get(k))) {
                    break;
                }
                jbCnt++;
            }
        }

        // A missing or empty circuit block still counts as one circuit, so each placement row
        // yields at least one location.
        if (jbCnt == 0) {
            jbCnt = 1;
        }

        //5. 贴片数据位置
        lstIdx = findTpsjOrPlacementInFileContent(fileContentList);
        if (lstIdx > -1) {
            //找到贴片数据位置
            doWithFileContentToAddDsLocDto(lstIdx, jbCnt, cnts, dsLocList, fileContentList);
        }

        //8. 吸取数据列表
        lstIdx = findXqsjOrPickDataInFileContent(fileContentList);
        // Pick rows supply the feeder positions; without this block no location receives a
        // position, and every location is dropped at output.
        if (lstIdx > -1) {
            //对找到的那些行分割为空格符进行解析获取列索引
            doWithFileContentToAddDsMtrlDto(lstIdx, cnts, dsMtrlList, fileContentList);

        }

        //mtrlCnMap
        Map<String, Long> mtrlCnMap = dsMtrlList.stream().collect(Collectors.groupingBy(DsMtrlDto::getMtrlCode, Collectors.counting()));
        // Both maps group by exact material code: mtrlCnMap counts pick entries and locCnMap
        // counts locations, which already include the jbCnt copies.
        Map<String, Long> locCnMap = dsLocList.stream().collect(Collectors.groupingBy(DsLocDto::getMtrlCode, Collectors.counting()));

        //对map进行遍历
        iteratorMtrlCnMap(dsMtrlList, dsLocList, locCnMap, mtrlCnMap);

        //10. 对等循DsLoc列表数据
        iteratorDsLocDtoList(dsLocList, resultFormList);
        // errorMsgList is still empty here, since only the device check adds to it and a failure
        // there returned early.
        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);

        return result;
    }

    /***************************************************************
     *@title:  iteratorToAddFileContent
     *@desc:
     *1. 关键字行("[电路配置]"、贴片数据、吸取数据等), 保留
     *2. 首列为"编号"或"No."的表头行, 保留
     *3. 首列为纯数字的数据行, 保留
     *  非纯数字行前追加一行空行作为分隔, 其余行剔除
     ****************************************************************/
    private void iteratorToAddFileContent(List<String> fileContentList, List<String> lines) {
        debug("method:[{}] begin", "iteratorToAddFileContent");
        // Section keywords must equal the trimmed line exactly, including inner spaces and colon
        // style, and List.contains is case-sensitive.
        List<String> tmpList = Arrays.asList("[电路配置]",
                "< 贴片数据:输入顺序 >",
                "< 吸取数据:个别输入顺 >",
                "< 吸取数据: 输入顺序 >",
                "< Placement data/input seq.>",
                "< Pick data/input seq. >");
        // A row counts as a column header when its first token is one of these.
        List<String> tmpList2 = Arrays.asList("编号", "No.");

        for (int i = 0; i < lines.size(); i++) {
            // Lines are trimmed first, so indentation never affects keyword or token matching.
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIndex:[{}],rowData:[{}]", i, rowData);

            String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);
            // The non-empty checks keep arr[0] from being read for blank lines; every line that is
            // not a keyword, a header or a numbered row is dropped.
            boolean tmpBool = tmpList.contains(rowData) ||
                    (!StringUtils.isEmpty(rowData) && tmpList2.contains(arr[0])) ||
                    (!StringUtils.isEmpty(rowData) && NumberUtils.isDigits(arr[0]));
            if (tmpBool) {
                // Keywords and headers get a blank line before them, so each run of numbered rows
                // is closed by a blank line, which the section scanners stop on. Example: keyword,
                // header, rows 1 and 2 become blank, keyword, blank, header, 1, 2.
                if (!NumberUtils.isDigits(arr[0])) {
                    fileContentList.add("");
                }
                fileContentList.add(rowData);
            }
        }

        debug("method:[{}] complete", "iteratorToAddFileContent");
    }


    /***************************************************************
     *@title:  findDlpzInFileContent
     *@desc:    找到List<String>fileContentList中其对应的"[电路配置]"位置，返回索引
     *******************************************************************/
    private int findDlpzInFileContent(List<String> fileContentList) {
        debug("method:[{}] begin", "findDlpzInFileContent");
        // Returns the index of the first line equal to the circuit-configuration keyword, ignoring
        // case, or -1 when there is none; later duplicates are ignored.
        int lstIdx = -1;
        for (int i = 0; i < fileContentList.size(); i++) {
            String rowData = fileContentList.get(i);
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            if (StringUtils.equalsIgnoreCase(rowData, "[电路配置]")) {
                lstIdx = i;
                break;
            }
        }
        debug("method:[{}] complete", "findDlpzInFileContent");
        return lstIdx;
    }


    /*******************************************************
     *@title:  findTpsjOrPlacementInFileContent
     *@status:  findTpsjOrPlacementInFileContent
     *     "< 贴片数据:输入顺序 >",
     *     "< Placement data/input seq.>",
     * 返回贴片数据下标
     *********************************************************/
    private int findTpsjOrPlacementInFileContent(List<String> fileContentList) {
        debug("method:[{}] begin", "findTpsjOrPlacementInFileContent");
        int lstIdx = -1;
        // Either the Chinese or the English placement keyword marks the section; the first match
        // wins and -1 means none, with exact, case-sensitive matching.
        List<String> tmpList = Arrays.asList("< 贴片数据:输入顺序 >", "< Placement data/input seq.>");
        for (int i = 0; i < fileContentList.size(); i++) {
            String rowData = fileContentList.get(i);
            debug("rowIndex:[{}],rowData:[{}]", i, rowData);

            if (tmpList.contains(rowData)) {
                lstIdx = i;
                break;
            }
        }

        debug("LstIdx:[{}]", lstIdx);
        debug("method:[{}] complete", "findTpsjOrPlacementInFileContent");
        return lstIdx;
    }


    /*******************************************************************
     *@title:  doWithFileContentToAddDsLocDto
     *@status:  doWithFileContentToAddDsLocDto
     * 元件ID,X,Y,角度,元件名称,记号,忽略,MarkID,备注,安全高,Z轴转速,Z轴升降速,
     * 焊点开始,焊点偏移距
     * CompID,X,Y,Angle,Compo,Name,Skip,MarkID,Mark Name,Z Height,Z Speed,U rpm,ST1 Ofs,ED Ofs
     * 迭代贴片数据列表
     ******************************************************************/
    private void doWithFileContentToAddDsLocDto(Integer lstIdx, Integer jbCnt, Integer cnts,
                                                List<DsLocDto> dsLocList, List<String> fileContentList) {
        debug("method:[{}] begin", "doWithFileContentToAddDsLocDto");
        // Skips the blank line inserted before the column header, so lstIdx points at the header
        // row.
        lstIdx = lstIdx + 2;
        // An index at or beyond cnts-1 lies in the trailing blanks, so there is no header to read.
        // Example: cnts = 10 and keyword at 8 give 10 >= 9, and nothing is parsed.
        if (lstIdx >= cnts - 1) {
            return;
        }
        //对其后一行分割成字符串数组
        String rowData = fileContentList.get(lstIdx);
        String[] arr = JukiCommonMethod.splitWithTabOrSpace(rowData);


        // Columns are found by header text, each lookup yielding -1 when absent, and the Chinese
        // name is tried before its English counterpart.
        Integer locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件ID");
        Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "X");
        Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Y");
        Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "角度");
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
        Integer skipIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "忽略");

        if (locIdx == -1) {
            locIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "CompID");
        }

        if (rIdx == -1) {
            rIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Angle");
        }

        if (mtrlIdx == -1) {
            mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
        }

        // Now at the first numbered data row.
        lstIdx = lstIdx + 1;

        // max is the largest required column index; a row needs more tokens than that so every
        // read below stays in bounds. Example: indices 0 to 4 need at least five tokens, and
        // shorter rows are skipped silently.
        int max = IntStream.of(locIdx, xIdx, yIdx, rIdx, mtrlIdx).max().getAsInt();
        // All five columns are required; if any is missing the section yields no locations.
        if (locIdx > -1 && xIdx > -1 && yIdx > -1 && rIdx > -1 && mtrlIdx > -1) {

            //获取到其对应的正常行数据
            for (int i = lstIdx; i < fileContentList.size(); i++) {
                String lstValue = fileContentList.get(i);
                debug("rowIdx:[{}],rowData:[{}]", i, lstValue);
                // A blank line ends the section, whether it was inserted before the next keyword
                // or comes from the padding.
                if (StringUtils.isEmpty(lstValue)) {
                    break;
                }
                String[] lstValueArr = JukiCommonMethod.splitWithTabOrSpace(lstValue);
                if (lstValueArr.length > max) {
                    //进行封装DsLocDto
                    for (int x = 0; x < jbCnt; x++) {
                        DsLocDto dsLoc = new DsLocDto();
                        dsLoc.setMtrlCode(lstValueArr[mtrlIdx]);
                        dsLoc.setPointLoc(lstValueArr[locIdx]);
                        // Coordinates and angle are converted with zero passed as the default
                        // value.
                        dsLoc.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[xIdx], BigDecimal.ZERO));
                        dsLoc.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[yIdx], BigDecimal.ZERO));
                        dsLoc.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(lstValueArr[rIdx], BigDecimal.ZERO));

                        // Skip is Y only when the skip column exists, the row reaches it and the
                        // cell equals 是 ignoring case; every other case gives N.
                        if (skipIdx > -1 && lstValueArr.length > skipIdx &&
                                StringUtils.equalsIgnoreCase(lstValueArr[skipIdx], "是")) {
                            dsLoc.setIsSkip("Y");
                        } else {
                            dsLoc.setIsSkip("N");
                        }

                        dsLocList.add(dsLoc);
                    }
                }
            }//for
        }

        debug("method:[{}] complete", "doWithFileContentToAddDsLocDto");
    }


    /*******************************************************************
     *@title:  findXqsjOrPickDataInFileContent
     *@status:  findXqsjOrPickDataInFileContent
     *       "< 吸取数据:个别输入顺 >",
     *       "< 吸取数据: 输入顺序 >",
     *       "< Pick data/input seq. >",
     * 返回吸取数据下标
     *********************************************************/
    private int findXqsjOrPickDataInFileContent(List<String> fileContentList) {
        debug("method:[{}] begin", "findXqsjOrPickDataInFileContent");
        // Three pick keywords are accepted; the index of the first line matching any of them is
        // returned, -1 otherwise.
        List<String> tmpList = Arrays.asList("< 吸取数据:个别输入顺 >",
                "< 吸取数据: 输入顺序 >",
                "< Pick data/input seq. >");
        int lstIdx = -1;
        for (int i = 0; i < fileContentList.size(); i++) {
            String rowData = fileContentList.get(i);
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            if (tmpList.contains(rowData)) {
                lstIdx = i;
                break;
            }
        }

        debug("lstIdx:[{}]", lstIdx);
        debug("method:[{}] complete", "findXqsjOrPickDataInFileContent");
        return lstIdx;
    }


    /*******************************************************************
     *@title:  doWithFileContentToAddDsMtrlDto
     *@status:  doWithFileContentToAddDsMtrlDto
     * 元件名称,记号,包装,
     * 吸取喷嘴,
     * 预备坐标,
     * Items,PointX,PointY,Z Height,X Speed,Y Speed,Z Speed,Suck Delay,Inspect
     * 迭代吸取数据列表
     * FillZero
     ******************************************************************/
    private void doWithFileContentToAddDsMtrlDto(Integer lstIdx, Integer cnts,
                                                 List<DsMtrlDto> dsMtrlList, List<String> fileContentList) {
        debug("method:[{}] begin", "doWithFileContentToAddDsMtrlDto");
        // Same layout as the placement section: keyword, blank, header row.
        lstIdx = lstIdx + 2;
        if (lstIdx >= cnts - 1) {
            return;
        }

        String[] arr = JukiCommonMethod.splitWithTabOrSpace(fileContentList.get(lstIdx));

        // The position column falls back through three header names in order and the material
        // column falls back to its English name; packaging has a single name and stays optional.
        Integer posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "送料器类型");
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "元件名称");
        Integer posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "包装");

        if (posIdx == -1) {
            posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "供应位置");
        }
        if (posIdx == -1) {
            posIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Pack");
        }

        if (mtrlIdx == -1) {
            mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, "Compo");
        }


        lstIdx = lstIdx + 1;
        // Only position and material are required; without them no material rows are produced.
        if (posIdx > -1 && mtrlIdx > -1) {
            //获取到其对应的正常行数据
            getProPrmSmtModelPro();
            // Read once per section so every row uses the same zero-fill setting.
            String isPosFillzero = getProPrmIsPosFillZero();
            for (int i = lstIdx; i < fileContentList.size(); i++) {
                String lstValue = fileContentList.get(i);
                debug("rowIdx:[{}],lstValue:[{}]", i, lstValue);

                if (StringUtils.isEmpty(lstValue)) {
                    break;
                }

                //1. 转义符号补齐
                if (StringUtils.equalsIgnoreCase(isPosFillzero, "Y")) {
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

                // The header token array is reused for the current data row.
                arr = JukiCommonMethod.splitWithTabOrSpace(lstValue);

                String aFedDesc = "";
                Integer aPosType = null;
                String aPosCode = "";

                // Both required indices must fall inside the row, or the row is skipped.
                int max = IntStream.of(posIdx, mtrlIdx).max().getAsInt();
                if (arr.length > max) {
                    aPosCode = arr[posIdx];


                    // 1. 转义符号补齐
                    if (StringUtils.contains(aPosCode, "-") && StringUtils.equalsIgnoreCase(isPosFillzero, "Y")) {
                        String[] prr = aPosCode.split("-", -1);
                        if (prr.length >= 2) {
                            aPosCode = StringUtils.trimToEmpty(prr[0]) +
                                    StringUtils.right(StringUtils.leftPad(StringUtils.trimToEmpty(prr[1]), 2, '0'), 2);
                        }
                    }
                    // The token right after the position becomes the feeder description; it stays
                    // empty when the row ends at the position.
                    if (arr.length > posIdx + 1) {
                        aFedDesc = arr[posIdx + 1];
                    }

                    // posType is 1 when the packaging cell contains 带状 and null otherwise,
                    // including when that column is absent.
                    String posTypeStr = (posTypeIdx > -1 && arr.length > posTypeIdx) ? StringUtils.trimToEmpty(arr[posTypeIdx]) : "";
                    if ((posTypeIdx > -1 && arr.length > posTypeIdx) && StringUtils.containsIgnoreCase(posTypeStr, "带状")) {
                        aPosType = 1;
                    }

                    DsMtrlDto dsMtrl = new DsMtrlDto();
                    dsMtrl.setMtrlCode(arr[mtrlIdx]);
                    dsMtrl.setPosCode(aPosCode);
                    dsMtrl.setFedDesc(aFedDesc);
                    dsMtrl.setPosType(aPosType);
                    dsMtrlList.add(dsMtrl);
                }
            }
            debug("method:[{}] complete", "doWithFileContentToAddDsMtrlDto");
            return;
        }
    }


    /********************************************************************
     *@title:  iteratorMtrlCnMap
     *@desc:
     *   mtrlCnMap:  Map<String,Long> = [C0402(1079) -> 53, C0402(0680) -> 3, C0402(0714) -> 9
     *   遍历mtrlCnMap
     *   elem:
     *  1.按料号将吸取数据依次同步到贴片点位, 每条吸取数据对应 点位数/吸取数 个点位
     *  2.剩余未同步的点位使用最后一条吸取数据
     *********************************************************************/
    private void iteratorMtrlCnMap(List<DsMtrlDto> dsMtrlList, List<DsLocDto> dsLocList,
                                   Map<String, Long> locCnMap, Map<String, Long> mtrlCnMap) {
        debug("method:[{}] begin", "iteratorMtrlCnMap");
        // Each material with pick entries is handled on its own, and materials without locations
        // are skipped.
        for (Map.Entry<String, Long> entry : mtrlCnMap.entrySet()) {
            String aMtrlCode = entry.getKey();
            BigDecimal aMtrlCnDecimal = new BigDecimal(entry.getValue().toString());
            // These sublists match codes ignoring case, unlike the exact-key maps, and keep file
            // order.
            List<DsMtrlDto> subDsMtrlDtoList = dsMtrlList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());
            List<DsLocDto> subDsLocDtoList = dsLocList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());

            if (null == subDsMtrlDtoList || subDsMtrlDtoList.size() <= 0 || null == subDsLocDtoList || subDsLocDtoList.size() <= 0) {
                continue;
            }

            // Per-material location count, taken from locCnMap or, if the key is absent, from the
            // sublist size.
            BigDecimal aPosCnDecimal = new BigDecimal(locCnMap.getOrDefault(aMtrlCode, (long) subDsLocDtoList.size()).toString());
            // k is the number of locations given to each pick entry, rounded down and at least 1.
            // Example: 53 locations and 3 entries give k = 17, so entries 0, 1 and 2 fill
            // locations 0-16, 17-33 and 34-50.
            BigDecimal kDecimal = aPosCnDecimal.divide(aMtrlCnDecimal, 0, RoundingMode.DOWN);
            if (kDecimal.compareTo(BigDecimal.ZERO) == 0) {
                kDecimal = BigDecimal.ONE;
            }

            Integer aMtrlCn = aMtrlCnDecimal.intValue();
            Integer k = kDecimal.intValue();

            DsMtrlDto subDsMtrlDto = null;
            Integer outterTmp = 0;
            Integer innerTmp = 0;
            // Both cursors are clamped to the last element, so with fewer locations than entries
            // the extra entries overwrite the last location. Example: 2 locations, 3 entries, k =
            // 1: entry 0 goes to location 0, entry 1 to location 1, then entry 2 overwrites
            // location 1.
            for (int j = 0; j <= aMtrlCn - 1; j++) {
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
                    // The flag marks assigned locations so the leftovers can be found below.
                    subDsLocDto.setHasChange(true);
                    innerTmp++;
                }//for k

                outterTmp++;
            }//for j

            //剩余未同步的点位使用最后一条吸取数据
            DsMtrlDto subDsMtrlDtoFinal = subDsMtrlDto;
            // Locations left over by the rounding, 51 and 52 in the example above, receive the
            // last pick entry used in the loop.
            List<DsLocDto> tmpList = subDsLocDtoList.stream().filter(x -> !x.getHasChange()).collect(Collectors.toList());
            tmpList.forEach(
                    x -> {
                        if (null != subDsMtrlDtoFinal) {
                            syncDs(x, subDsMtrlDtoFinal);
                        }
                    }
            );
        }

        debug("method:[{}] complete", "iteratorMtrlCnMap");
    }

    private void iteratorDsLocDtoList(List<DsLocDto> dsLocList, List<DataRow> resultFormList) {
        debug("method:[{}] begin", "iteratorDsLocDtoList");

        getProPrmSmtModelPro();
        // Every result row is stamped with the current device's dev_code.
        String devCode = getCurrentPlDevRow().getString("dev_code");

        for (DsLocDto dsLoc : dsLocList) {
            String aPosCode = dsLoc.getPosCode();
            String aMtrlCode = dsLoc.getMtrlCode();

            // Locations that never got a position from pick data produce no row.
            if (StringUtils.isEmpty(aPosCode)) {
                continue;
            }

            // The checks run in order and later ones win, so the result depends only on the first
            // character, ignoring case: 1 for codes starting with F, 2 for codes starting with R,
            // and the default 2 for anything else. Example: FL05 ends as 1, RR03 as 2.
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

            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", devCode);
            resultForm.setObject("mtrl_code", aMtrlCode);
            resultForm.setObject("pos_code", aPosCode);
            resultForm.setObject("sub_code", aSubCode);
            resultForm.setObject("is_skip", dsLoc.getIsSkip());
            resultForm.setObject("x_point", dsLoc.getxPoint());
            resultForm.setObject("y_point", dsLoc.getyPoint());
            resultForm.setObject("r_point", dsLoc.getrPoint());
            resultForm.setObject("point_loc", dsLoc.getPointLoc());
            resultForm.setObject("fed_desc", dsLoc.getFedDesc());
            resultForm.setObject("verb_code", "1");
            // dosage is 1 when point_loc (the component ID) is present and non-empty, and 0
            // otherwise.
            resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
            resultFormList.add(resultForm);
        }

        debug("method:[{}] complete", "iteratorDsLocDtoList");
    }

    //同步DsMtrlDto中相关信息到DsLocDto中
    private void syncDs(DsLocDto dsLoc, DsMtrlDto dsMtrl) {
        // Overwrites position, feeder description and position type, so a later call on the same
        // location replaces an earlier one.
        dsLoc.setPosCode(dsMtrl.getPosCode());
        dsLoc.setFedDesc(dsMtrl.getFedDesc());
        dsLoc.setPosType(dsMtrl.getPosType());
    }

    /*********************************************************
     *@title:  proDevCodeIsOk
     *@desc:
     * 从设备列表中筛选出解析程序为SPRO003的记录
     * 如果其中存在与当前dev_code匹配的记录, 那么判断成功, 否则记录错误信息
     ********************************************************/
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {

        // The current device row's dev_code and dmd_code serve both the match and the message
        // text.
        DataRow currentDsDevRow = getCurrentPlDevRow();
        String devCode = currentDsDevRow.getString("dev_code");
        String dmdCode = currentDsDevRow.getString("dmd_code");

        DataTable dsDevRowList = getPlDevTable();
        // Without a device table the check passes and no error is added.
        if (null == dsDevRowList) {
            return;
        }

        // Only devices whose pro_ana_id equals SPRO003, ignoring case, take part in the check.
        List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003")).collect(Collectors.toList());
        if (null != dsDevList && dsDevList.size() > 0) {
            // SPRO003 devices exist but none has the current dev_code, so SMT0855 names the
            // device.
            boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), currentDsDevRow.getString("dev_code")));
            if (!anyMatch) {

                String errMsg = messageHelper.getAsFormat("smt.msg.0855", devCode);

                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
                return;
            }
        } else {
            // With no SPRO003 device at all, SMT0854 names the device, its dmd_code and the
            // localized name of SPRO003.
            String spro003Name = messageHelper.get("pro_ana_id.SPRO003");
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro003Name);

            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0854");
            errRow.setObject("msg", errMsg);

            errorMsgList.add(errRow);
            return;
        }
    }

    private DataRow getProPrm() {
        DataRow currentDsDevRow = getCurrentPlDevRow();
        // The settings row is stored under pro_prm in the current device row.
        DataRow proPrm = currentDsDevRow.getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    private String getProPrmSmtModelPro() {
        //smt_model_pro
        DataRow proPrm = getProPrm();
        // Each settings getter returns an empty string when its key is missing or empty.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    private String getProPrmIsPosFillZero() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("is_pos_fillzero") ? proPrm.getString("is_pos_fillzero") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private void debug(String str, Object... params) {
        // Wraps each trace call in a debug-level check.
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
