/*
 * Turns a Samsung SM placement program, stored as bytes in an attachment row, into placement rows
 * and error rows returned in a ParserResult. The decoded text is scanned by section markers. A
 * tape feeder table gives a description and a part for each location, an Array No./SKIP table
 * marks skipped boards, and each STATION block holds a tab-separated coordinate table. Coordinate
 * rows are filtered, validated and turned into placement rows, and an unused tape feeder location
 * gets copies of the rows of a location that places the same part. Model settings from the current
 * line device's pro_prm change several steps, and positions queried from bs_dev_md_pos supply
 * sub_code.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsm;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.SamsungSmtModelProEnum;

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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samsung SM 程序分析
 */
public class SamsungSmAnalysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(SamsungSmAnalysis.class);
    /**
     * Turns message codes such as smt.msg.0868 into formatted text and column captions for the
     * errors raised below.
     */
    private MessageHelper messageHelper;
    /**
     * Runs the bs_dev_md_pos query in getDevMdPos.
     */
    private MasterDaoHelper masterDaoHelper;

    /**
     * Both helpers are fetched once at construction and reused for every parse this instance runs.
     */
    public SamsungSmAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
        this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
    }

    /**
     * Sections run in a fixed order. The feeder maps and the board skip map are filled first
     * because station parsing reads feederListMap and arrayListMap. The feeder copy step and the
     * SM411 duplication run last so they see every parsed row.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        // 定义编码
        String encodeCode = getEncodeCode();
        // An empty encode_code falls back to UTF-8. An unknown name makes Charset.forName throw
        // here, outside the try below, so that failure is not wrapped in BusinessException.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        // 根据自定义的编码读取att
        List<String> lines = new ArrayList<>();
        try {
            // Any read failure is rethrown as BusinessException with the original as its cause, so
            // no partial result is returned.
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        int iCount = lines.size();
        int rowIndex = -1;
        int skipIndex = -1;
        int noIndex = -1;
        // Starts at 1, so a file without a positive board count leaves the SM411 copy step below
        // inactive.
        int jbCount = 1; //JB数量

        //location和站位 LIST 包含所有Feeder站位和SKIP情况
        Map<String, String> feederListMap = new HashMap<>(16);

        //location和元件 LIST 包含所有Feeder站位和SKIP情况
        Map<String, String> feederPartMap = new HashMap<>(16);

        //index 和 Skip 坐标LIST
        Map<String, String> arrayListMap = new HashMap<>(16);

        //JB编号和JB站位
        Map<String, String> partStrsMap = new HashMap<>(16);

        //帖片资料，包含主要坐标
        List<DataRow> tmpDsList = new ArrayList<>();

        //错误信息
        List<DataRow> errMsgList = new ArrayList<>();

        // 检测到 [Tape Feeder Information]
        rowIndex = getTapeFeederInformationRowIndex(rowIndex, lines);

        // 未检测到 Feeder 站位表，rowIndex 返回-1
        if (rowIndex > -1) {
            // Feeder rows start two lines below the marker, so the line right after it is not read
            // as data.
            getFeederAndFeederPart(rowIndex + 2, lines, feederListMap, feederPartMap);
        }

        //获取单板JB数量
        rowIndex = 0;
        // getBoardCount scans the file from its first line. Its rowIndex parameter is a copy, so
        // the local rowIndex stays 0 here and becomes 1 on the next step.
        jbCount = getBoardCount(rowIndex, jbCount, lines);

        //读取 Array No. 与 SKIP
        rowIndex++;
        if (logger.isDebugEnabled()) {
            logger.debug("rowIndex:[{}],ICount:[{}]", rowIndex, iCount);
        }
        // The Array No./SKIP header is therefore read from the second line of the file (index 1).
        // If that line lacks either title, arrayListMap stays empty and no row is dropped by
        // board.
        if (rowIndex <= iCount) {
            getArrayNoAndSkip(rowIndex, noIndex, skipIndex, arrayListMap, lines);
        }

        //读取TrayInformation
        rowIndex = getTrayFeederInformation(lines);
        if (rowIndex != -1) {
            // The tray table starts two lines below its marker.
            rowIndex += 2;
            // getPartStrs always returns -1, so rowIndex is -1 afterwards until the station loop
            // sets it again.
            rowIndex = getPartStrs(rowIndex, partStrsMap, lines);
        }

        // 判断是否存在多个STATION，再对坐标页进行判断
        List<Integer> stationIdxList = getStation(lines);
        if (null != stationIdxList && stationIdxList.size() > 0) {
            for (Integer stationIdx : stationIdxList) {
                // Each station's column header is two lines below its STATION: line. All stations
                // add to the same row and error lists, so the result combines them in file order.
                rowIndex = stationIdx + 2;
                if (logger.isDebugEnabled()) {
                    logger.debug("rowInex:[{}],ICount:[{}]", rowIndex, iCount);
                }
                if (rowIndex <= iCount) {
                    findAndCreateTmpDsResult(attRow.getString("att_name"), rowIndex, arrayListMap,
                            feederListMap, errMsgList, tmpDsList, lines);
                }
            }
        }

        // DevMdPos 机器站位信息 部分打件机需要添加特殊站位
        String orgCode = getBaseDataRow().getString("org_code");
        String dmdCode = getCurrentPlDevRow().getString("dmd_code");
        // The same query runs again for each station inside findAndCreateTmpDsResult; this copy
        // serves the feeder copy step.
        DataTable devMdPosTable = getDevMdPos(orgCode, dmdCode);

        // 迭代Feeder部分
        iteratorFeederPart(devMdPosTable, feederPartMap, tmpDsList);

        // SM411 且 JB数量大于1时，按JB数量复制坐标资料
        if (Objects.equals(getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_SM411.getSmtModelPro())
                && jbCount > 1) {
            // Example: jbCount 3 and 10 rows give two rounds of 10 copies, 30 rows in all. Copies
            // keep every value, board_code included, and rows added by the feeder step are copied
            // too.
            List<DataRow> tmpDsListxx = new ArrayList<>();
            for (int i = 0; i < jbCount - 1; i++) {
                // 值复制
                for (DataRow tmpDs : tmpDsList) {
                    DataRow newTmpDs = DataRowImpl.create();
                    newTmpDs.addAll(tmpDs);
                    tmpDsListxx.add(newTmpDs);
                }
            }
            // Copies are appended only after both loops, so each round walks just the original
            // rows.
            tmpDsList.addAll(tmpDsListxx);
        }

        // errMsgList holds the SMT0868 rows for stations with missing columns. A failed row check
        // has already thrown before this point.
        result.addErrorList(errMsgList);
        result.addResultList(tmpDsList);
        return result;
    }

    /**
     * 检测到 [Tape Feeder Information]，获取到index，失败返回传入的rowIndex
     * @param rowIndex
     * @param lines
     * @return
     */
    private int getTapeFeederInformationRowIndex(int rowIndex, List<String> lines) {
        String tapeFeederInformation = "[Tape Feeder Information]";
        // The match is exact after trimming and upper-casing, so a marker line with extra text is
        // not found. The first match wins, and with no match the passed value (-1 from the caller)
        // is returned.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (Objects.equals(line.trim().toUpperCase(), tapeFeederInformation.toUpperCase())) {
                rowIndex = i;
                break;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("get '[Tape Feeder Information]' complete,rowIndex:[{}]", rowIndex);
        }
        return rowIndex;
    }

    /**
     * 获取Feeder Part 站位以及元件编号
     * @param beginRow
     * @param lines
     * @param feederListMap
     * @param feederPartMap
     */
    private void getFeederAndFeederPart(Integer beginRow, List<String> lines, Map<String, String> feederListMap,
            Map<String, String> feederPartMap) {

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "getFeederAndFeederPart");
        }

        // Each non-empty line is split on tabs, keeping trailing empty fields. The first field is
        // the location key, the second the feeder description and the third the part code. A
        // repeated location overwrites the earlier entry. Example: "F3\tdesc\tP1" stores F3 ->
        // desc and F3 -> P1.
        int i = beginRow;
        while (i < lines.size()) {
            String rowData = lines.get(i);
            if (!StringUtils.isEmpty(rowData)) {
                String[] arr = rowData.split("\t", -1);

                if (logger.isDebugEnabled()) {
                    logger.debug("current rowData:[{}]", rowData);
                }

                if (arr.length > 1) {
                    feederListMap.put(arr[0], arr[1]);
                    feederPartMap.put(arr[0], arr[2]);
                    if (logger.isDebugEnabled()) {
                        logger.debug("feederListMap.key:[{}],value:[{}]", arr[0], arr[1]);
                        logger.debug("feederPartMap.key:[{}],value:[{}]", arr[0], arr[2]);
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("current rowData is empty,rowIndex:[{}],break", i);
                }
                // An empty line ends the table. isEmpty does not trim, so a line of spaces does
                // not stop the loop, but having one field it adds nothing.
                break;
            }
            i++;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] end", "getFeederAndFeederPart");
        }
    }

    /**
     * 获取单板JB数量
     * @param rowIndex
     * @param jbCount
     * @param lines
     * @return JB数量
     */
    private int getBoardCount(Integer rowIndex, Integer jbCount, List<String> lines) {
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "getBoardCount");
        }

        // Scans the whole file and stops at the first such line whose part after ';' is a positive
        // integer. A zero, signed or decimal value is passed over and the scan goes on. Example:
        // the trimmed line "Number of Array PCB:;3" splits into two parts; the second trims to
        // "3", so 3 is returned.
        for (int i = 0; i < lines.size(); i++) {
            String rowData = lines.get(i).trim();
            // This assignment only feeds the debug output; the caller's value does not change.
            rowIndex = i;
            if (logger.isDebugEnabled()) {
                logger.debug("rowIndex:[{}],rowData:[{}]", rowIndex, rowData);
            }
            if (rowData.startsWith("Number of Array PCB:")) {
                String[] arr = rowData.split(";");
                if (arr.length > 1) {
                    String boardCount = arr[1].trim();
                    if (StringUtils.isNumeric(boardCount)) {
                        int boardCountInt = NumberUtils.toInt(boardCount);
                        if (boardCountInt > 0) {
                            jbCount = boardCountInt;
                            break;
                        }
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("jbCount:[{}],boardCount:[{}]", jbCount, boardCount);
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] end", "getBoardCount");
        }
        return jbCount;
    }

    /**
     * 获取Array NO. 和 SKIP
     * @param rowIndex
     * @param noIndex
     * @param skipIndex
     * @param arrayListMap
     * @param lines
     */
    private void getArrayNoAndSkip(Integer rowIndex, Integer noIndex, Integer skipIndex,
            Map<String, String> arrayListMap, List<String> lines) {

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "getArrayNoAndSkip");
        }

        // rowIndex is the header row. Titles are matched by exact text in any case, and if a title
        // appears twice the later column is kept.
        String rowData = lines.get(rowIndex);
        String[] arr = rowData.split("\t");
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(arr[i].toUpperCase(), "Array No.".toUpperCase())) {
                noIndex = i;
            }
            if (Objects.equals(arr[i].toUpperCase(), "SKIP".toUpperCase())) {
                skipIndex = i;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("noIndex:[{}],skipIndex:[{}]", noIndex, skipIndex);
        }

        // Without both columns nothing is read, and the caller then treats no board as skipped.
        if (noIndex == -1 || skipIndex == -1) {
            rowIndex = -1;

            if (logger.isDebugEnabled()) {
                logger.debug("noIndex or skipIndex is -1, return");
            }

            return;
        }

        rowIndex += 1;
        rowData = lines.get(rowIndex);
        // Each following line adds one board number -> SKIP value pair until an empty line. The
        // split has no limit, so trailing empty fields are dropped and each row must reach both
        // column indexes. Example: header "Array No.\tSKIP" and row "2\t1" store 2 -> "1", which
        // later drops every coordinate row on board 2.
        while (!StringUtils.isEmpty(rowData) && rowIndex < lines.size()) {
            if (logger.isDebugEnabled()) {
                logger.debug("rowIndex:[{}],rowData:[{}]", rowIndex, rowData);
            }
            String[] rowArr = rowData.split("\t");
            String noStr = rowArr[noIndex];
            String skipStr = rowArr[skipIndex];
            arrayListMap.put(noStr, skipStr);
            if (logger.isDebugEnabled()) {
                logger.debug("noStr:[{}],skipStr:[{}]", noStr, skipStr);
            }
            rowIndex += 1;
            rowData = lines.get(rowIndex);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] end", "getArrayNoAndSkip");
        }
    }

    /**
     * 获取 [Tray Feeder Information] 所在行，未找到返回-1
     * @param lines
     * @return
     */
    private int getTrayFeederInformation(List<String> lines) {
        int rowIndex = -1;
        String str = "[Tray Feeder Information]";
        boolean find = false;
        // Unlike the tape marker, this one is matched by prefix and without trimming. Text after
        // the marker is allowed, but leading spaces are not.
        for (int i = 0; i < lines.size(); i++) {
            String rowData = lines.get(i);
            if (rowData.toUpperCase().startsWith(str.toUpperCase())) {
                rowIndex = i;
                find = true;
                break;
            }
        }
        if (!find) {
            rowIndex = -1;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("get '[Tray Feeder Information]' complete,rowIndex:[{}]", rowIndex);
        }
        return rowIndex;
    }

    /**
     * 获取JB站位
     * @param rowIndex
     * @param partStrsMap
     * @param lines
     * @return
     */
    private int getPartStrs(int rowIndex, Map<String, String> partStrsMap, List<String> lines) {
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "getPartStrs");
        }

        // Reads until an empty line. Rows with two or more fields store the second field as key
        // and the first as value, so a repeated second field keeps the last row's value.
        String rowData = lines.get(rowIndex);
        while (!StringUtils.isEmpty(rowData) && rowIndex < lines.size()) {
            if (logger.isDebugEnabled()) {
                logger.debug("rowIndex:[{}],rowData:[{}]", rowIndex, rowData);
            }
            String[] arr = rowData.split("\t");
            rowIndex++;
            if (arr.length > 1) {
                partStrsMap.put(arr[1], arr[0]);
                if (logger.isDebugEnabled()) {
                    logger.debug("partStrs.key:[{}],value:[{}]", arr[1], arr[0]);
                }
            }
            rowData = lines.get(rowIndex);
        }

        // The value is -1 whatever was read.
        rowIndex = -1;
        return rowIndex;
    }

    /**
     * 获取所有的STATION标记行
     * @param lines
     * @return
     */
    private List<Integer> getStation(List<String> lines) {
        // Collects every line index that starts with STATION: in any case, in file order. An empty
        // list means no coordinate rows are parsed at all.
        List<Integer> stationIdxList = new ArrayList<>();
        String str = "STATION:";
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).toUpperCase().startsWith(str.toUpperCase())) {
                stationIdxList.add(i);
            }
        }
        return stationIdxList;
    }

    /**
     * 定位坐标页，解析坐标行并生成贴片资料
     * @param fileName
     * @param rowIndex
     * @param arrayListMap
     * @param feederListMap
     * @param errMsgList
     * @param tmpDsList
     * @param lines
     */
    private void findAndCreateTmpDsResult(String fileName, int rowIndex,
            Map<String, String> arrayListMap, Map<String, String> feederListMap,
            List<DataRow> errMsgList, List<DataRow> tmpDsList, List<String> lines) {

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "findAndCreateTmpDsResult");
        }

        // 初始定义值 ,定义坐标索引
        int refIdx = -1;
        int xIdx = -1;
        int yIdx = -1;
        int rIdx = -1;
        int fdrIdx = -1;// Feeder站位
        int partnameIdx = -1;// Partname
        int skIdx = -1;//SK

        int arIdx = -1;//Array NO.
        int desIdx = -1;//Description

        // 第rowIndex行为表头数据，定位到实际坐标索引
        String title = lines.get(rowIndex);
        // The header is split keeping empty fields so its positions line up with the data columns.
        // A repeated title keeps its later column.
        String[] titleArr = title.split("\t", -1);
        if (logger.isDebugEnabled()) {
            logger.debug("rowIndex:[{}],rowData:[{}]", rowIndex, title);
        }
        for (int i = 0; i < titleArr.length; i++) {
            String t = titleArr[i].toUpperCase();
            if (Objects.equals(t, "Ref.".toUpperCase())) {
                refIdx = i;
            }
            if (Objects.equals(t, "Pos X".toUpperCase())) {
                xIdx = i;
            }
            if (Objects.equals(t, "Pos Y".toUpperCase())) {
                yIdx = i;
            }
            if (Objects.equals(t, "Pos R".toUpperCase())) {
                rIdx = i;
            }
            if (Objects.equals(t, "FDR".toUpperCase())) {
                fdrIdx = i;
            }
            if (Objects.equals(t, "Partname".toUpperCase())) {
                partnameIdx = i;
            }
            if (Objects.equals(t, "SK".toUpperCase())) {
                skIdx = i;
            }
            if (Objects.equals(t, "AR".toUpperCase())) {
                arIdx = i;
            }
            if (Objects.equals(t, "Description".toUpperCase())) {
                desIdx = i;
            }
        }

        DataRow proPrmRow = getProPrm();

        String smtModelPro =
                proPrmRow.existsAndNotEmpty("smt_model_pro") ? proPrmRow.getString("smt_model_pro") : "";

        //DECAN_D 以 Description 列作为元件编号
        if (smtModelPro.equals(SamsungSmtModelProEnum.SAMSUNG_DECAN_D.getSmtModelPro())) {
            // For DECAN_D the part code comes from the Description column. If that column is
            // absent, partnameIdx becomes -1 and the missing-column error below applies.
            partnameIdx = desIdx;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(
                    "RefIdX:[{}],XIdx:[{}],YIdx:[{}],RIdx:[{}],FdrIdx:[{}],PartnameIdx:[{}],SkIdx:[{}],ArIdx:[{}]",
                    refIdx, xIdx, yIdx, rIdx, fdrIdx, partnameIdx, skIdx, arIdx);
        }

        // AR is optional and every other listed column is required. A missing one adds one SMT0868
        // row naming the file, and this station yields no rows, while the other stations still
        // parse.
        if (refIdx == -1 || xIdx == -1 || yIdx == -1 || rIdx == -1 || fdrIdx == -1 || partnameIdx == -1
                || skIdx == -1) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0868");
            errRow.setObject("msg", errMsg);
            errMsgList.add(errRow);
            return;
        }

        // DevMdPos 机器站位信息 部分打件机需要添加特殊站位
        String orgCode = getBaseDataRow().getString("org_code");
        String dmdCode = getCurrentPlDevRow().getString("dmd_code");
        // The table supplies sub_code for each position in addTmpDs.
        DataTable devMdPosTable = getDevMdPos(orgCode, dmdCode);

        rowIndex++;
        // Data rows run from the line after the header to the first line that is blank after
        // trimming, or to the end of the file.
        for (int i = rowIndex; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.isEmpty(rowData)) {
                break;
            }

            String aboardId = "";
            // The split has no limit, so trailing empty fields are dropped from arr.
            String[] arr = rowData.split("\t");
            if (logger.isDebugEnabled()) {
                logger.debug("rowIndex:[{}],rowData:[{}]", rowIndex, rowData);
            }

            if (arIdx != -1) {
                aboardId = arr[arIdx];
            }

            //跳过站位为A、SK不为N，或所在拼板SKIP为1的资料
            boolean tmpBool = Objects.equals(arr[fdrIdx].toUpperCase(), "A".toUpperCase())
                    || !Objects.equals(arr[skIdx].toUpperCase(), "N".toUpperCase()) || arIdx != -1
                            && null != arrayListMap.get(aboardId)
                            && Objects.equals(arrayListMap.get(aboardId), "1");
            // && binds tighter than ||, so the board test applies only when an AR column exists
            // and the board has an entry. Example: FDR "F3", SK "n", AR "2" is dropped when 2 maps
            // to "1" and kept when it maps to "0" or has no entry.
            if (!tmpBool) {
                // The raw FDR and Ref texts are joined for the duplicate test. For SM411 neither
                // the SM431 join nor the DECAN_F2_POINT cut applies, so they compare with the
                // stored pos_code and point_loc.
                String tt = arr[fdrIdx] + arr[refIdx];

                // 判断是否存在同一Feeder下同一坐标位
                Optional<DataRow> findAny = tmpDsList.parallelStream()
                        .filter(x -> Objects.equals(x.getString("pos_code") + x.getString("point_loc"), tt))
                        .findAny();

                // The condition reduces to this: the model is SM411 and an earlier row already has
                // the same FDR and Ref. Only then is the row dropped, so other models keep
                // repeated rows.
                boolean tmpBool2 =
                        Objects.equals(getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_SM411.getSmtModelPro())
                                && (!Objects.equals(getProPrmSmtModelPro(),
                                        SamsungSmtModelProEnum.SAMSUNG_SM411.getSmtModelPro())
                                        || findAny.isPresent());
                if (!tmpBool2) {
                    //SM431 站位以'-'分割，取前段最后一个字符与后段拼接
                    String fdrStr = null;
                    String tmp = arr[fdrIdx];
                    // Example: "AF-12" gives "F" + "12" = "F12". An SM431 FDR without exactly one
                    // '-' leaves fdrStr null, which check then rejects as an empty position.
                    if (StringUtils.equalsIgnoreCase(getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_SM431.getSmtModelPro())) {
                        String[] split = tmp.split("-");
                        if (split.length == 2) {
                            String left = StringUtils.right(StringUtils.trimToEmpty(split[0]), 1);
                            String right = StringUtils.trimToEmpty(split[1]);
                            fdrStr = left + right;
                        }
                    } else {
                        fdrStr = tmp;
                    }
                    // Values travel to check and addTmpDs in this map. check reads the index
                    // entries and fdrStr; addTmpDs reads the text entries and arIdx. The casts
                    // there depend on the types put here.
                    Map<String, Object> paramMap = new HashMap<String, Object>(16);
                    paramMap.put("rowIndex", rowIndex);
                    paramMap.put("arr", arr);
                    paramMap.put("fdrIdx", fdrIdx);
                    paramMap.put("fdrStr", fdrStr);
                    paramMap.put("skIdx", skIdx);
                    paramMap.put("skStr", arr[skIdx]);
                    paramMap.put("arIdx", arIdx);
                    paramMap.put("arStr", aboardId);
                    paramMap.put("xIdx", xIdx);
                    paramMap.put("xStr", arr[xIdx]);
                    paramMap.put("yIdx", yIdx);
                    paramMap.put("yStr", arr[yIdx]);
                    paramMap.put("rIdx", rIdx);
                    paramMap.put("rStr", arr[rIdx]);
                    paramMap.put("partnameIdx", partnameIdx);
                    paramMap.put("partnameStr", arr[partnameIdx]);
                    paramMap.put("refIdx", refIdx);
                    paramMap.put("refStr", arr[refIdx]);

                    // check throws on the first failed rule, which ends the whole parse. When it
                    // returns, its list is empty and the row is added.
                    List<DataRow> tempErrMsgList = check(fileName, paramMap);
                    if (null != tempErrMsgList && tempErrMsgList.size() > 0) {
                        errMsgList.addAll(tempErrMsgList);
                    } else {
                        DataRow tmpDs = addTmpDs(devMdPosTable, paramMap, feederListMap);
                        tmpDsList.add(tmpDs);
                    }
                }
            }
        }
    }

    private List<DataRow> check(String fileName, Map<String, Object> paramMap) {
        int rowIndex = (Integer) paramMap.get("rowIndex");
        String[] arr = (String[]) paramMap.get("arr");
        int xIdx = (Integer) paramMap.get("xIdx");
        int yIdx = (Integer) paramMap.get("yIdx");
        int rIdx = (Integer) paramMap.get("rIdx");
        int partnameIdx = (Integer) paramMap.get("partnameIdx");
        int refIdx = (Integer) paramMap.get("refIdx");

        String fdrStr = (String) paramMap.get("fdrStr");

        List<DataRow> errMsgList = new ArrayList<>();

        // 数组验证,不得少于11个
        if (arr.length < 11) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            throw new BusinessException(errMsg);
        }

        // 元件编号空验证
        String partnameStr = StringUtils.trimToEmpty(arr[partnameIdx]);
        if (StringUtils.isEmpty(partnameStr)) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg =
                    messageHelper.getAsFormat("smt.msg.0863", mtrlCodeName, rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // 元件编号长度验证
        int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();
        if (partnameStr.length() > mtrlCodeLength) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", mtrlCodeName, partnameStr,
                    mtrlCodeLength);
            throw new BusinessException(errMsg);
        }

        // 机台站位 空
        if (StringUtils.isEmpty(fdrStr)) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0862", rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // 站位code 长度验证
        int posCodeLength = BsColumnDescDef.POS_CODE.getSize();
        if (fdrStr.length() > posCodeLength) {
            String posCodeName = messageHelper.getColumn("pos_code");
            String errMsg =
                    messageHelper.getAsFormat("smt.msg.0846", posCodeName, fdrStr, posCodeLength);
            throw new BusinessException(errMsg);
        }

        // 站位须以 F、R、T、S 开头
        if (!fdrStr.toUpperCase().startsWith("F") && !fdrStr.toUpperCase().startsWith("R")
                && !fdrStr.toUpperCase().startsWith("T") && !fdrStr.toUpperCase().startsWith("S")) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0869", fdrStr);
            throw new BusinessException(errMsg);
        }

        // point loc 编码
        String refStr = arr[refIdx];
        // Ref is not trimmed, so only an empty field fails; a field of spaces passes.
        if (StringUtils.isEmpty(refStr)) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg =
                    messageHelper.getAsFormat("smt.msg.0863", pointLocName, rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // 定位编码长度验证
        int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();
        if (refStr.length() > pointLocLength) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String msg = messageHelper.getAsFormat("smt.msg.0846", pointLocName, refStr, pointLocLength);
            throw new BusinessException(msg);
        }

        // X坐标验证
        String xStr = arr[xIdx];
        // A null from strToBigDecimal, given null as its default, is taken as an invalid X and
        // reported with message 0859. Y and R follow the same rule.
        BigDecimal xBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xStr, null);
        if (null == xBigDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "X", xStr, rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // Y坐标验证
        String yStr = arr[yIdx];
        BigDecimal yBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yStr, null);
        if (null == yBigDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "Y", yStr, rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // R坐标验证
        String rStr = arr[rIdx];
        BigDecimal rBigDecimal = SmtPgmAnalysisUtil.strToBigDecimal(rStr, null);
        if (null == rBigDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "R", rStr, rowIndex + 1);
            throw new BusinessException(errMsg);
        }

        // Reached only when every rule passed; this method adds nothing to errMsgList.
        return errMsgList;
    }

    /**
     * 封装贴片坐标资料
     * @param devMdPosTable
     * @param paramMap
     * @param feederListMap
     * @return
     */
    private DataRow addTmpDs(DataTable devMdPosTable, Map<String, Object> paramMap,
            Map<String, String> feederListMap) {
        // Builds one placement row from values check has passed. SK is stored lower-cased, and
        // only "N" rows in any case get this far, so is_skip is "n".
        String skStr = (String) paramMap.get("skStr");
        String partnameStr = (String) paramMap.get("partnameStr");
        String fdrStr = (String) paramMap.get("fdrStr");
        String refStr = (String) paramMap.get("refStr");
        String xStr = (String) paramMap.get("xStr");
        String yStr = (String) paramMap.get("yStr");
        String rStr = (String) paramMap.get("rStr");
        Integer arIdx = (Integer) paramMap.get("arIdx");
        String arStr = (String) paramMap.get("arStr");

        // 坐标封装
        DataRow tmpDs = DataRowImpl.create();

        tmpDs.setObject("dev_code", getCurrentPlDevRow().getString("dev_code"));
        tmpDs.setObject("is_skip", skStr.toLowerCase()); // skip
        tmpDs.setObject("mtrl_code", partnameStr); // 元件代码
        // pos_code keeps fdrStr after any SM431 join. pos_type follows its first letter: S -> 3, T
        // -> 2, F -> 1. R, which check also allows, gets null.
        tmpDs.setObject("pos_code", fdrStr); // 站位
        // 判断pos_type
        if (StringUtils.startsWithIgnoreCase(fdrStr, "S")) {
            tmpDs.setObject("pos_type", 3);
        } else if (StringUtils.startsWithIgnoreCase(fdrStr, "T")) {
            tmpDs.setObject("pos_type", 2);
        } else if (StringUtils.startsWithIgnoreCase(fdrStr, "F")) {
            tmpDs.setObject("pos_type", 1);
        } else {
            tmpDs.setNull("pos_type");
        }

        // sub_code
        Optional<DataRowImpl> posCodeFindFirst = devMdPosTable.stream()
                .filter(x -> StringUtils.equals(x.getString("pos_code"), tmpDs.getString("pos_code"))).findFirst();
        // The first bs_dev_md_pos row with the same pos_code decides sub_code. Otherwise R and T
        // give "2" and every other letter "1"; for example, "F12" with no match gives "1". fdrStr
        // is non-empty here, so substring is in range.
        if (posCodeFindFirst.isPresent()) {
            tmpDs.setObject("sub_code", posCodeFindFirst.get().getString("sub_code"));
        } else {
            // 未找到机台站位时按站位首字母判断
            String fc = fdrStr.substring(0, 1).toUpperCase();
            if (Objects.equals(fc, "R") || Objects.equals(fc, "T")) {
                tmpDs.setObject("sub_code", "2");// 管料和盘料
            } else {
                tmpDs.setObject("sub_code", "1");//Feeder 喂料器
            }
        }

        //DECAN_F2_POINT 位号只取'.'之前的部分，其余的按原数据
        if (Objects.equals(getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_DECAN_F2_POINT.getSmtModelPro())
                && refStr.contains(".")) {
            // Example: "C12.1" becomes "C12". Only the first '.' counts, so "C1.2.3" becomes "C1".
            tmpDs.setObject("point_loc", refStr.substring(0, refStr.indexOf(".")));
        } else {
            tmpDs.setObject("point_loc", refStr);
        }
        tmpDs.setObject("x_point", new BigDecimal(xStr));
        tmpDs.setObject("y_point", new BigDecimal(yStr));
        tmpDs.setObject("r_point", new BigDecimal(rStr));
        // The description is looked up with the position after any SM431 join. A missing or empty
        // entry stores null.
        String fdrStrValue = feederListMap.get(fdrStr);
        debug("fdrStr:[{}],feederListMap.get({}):", fdrStr, fdrStrValue);
        if (!StringUtils.isEmpty(fdrStrValue)) {
            tmpDs.setObject("fed_desc", fdrStrValue); //FEEDER描述( fed_desc )
        } else {
            tmpDs.setNull("fed_desc");
        }
        // Without an AR column every row lands on board "1"; with one, the AR text is kept as is.
        if (arIdx == -1) {
            //若无AR板标记时，给默认值1
            tmpDs.setObject("board_code", "1");
        } else {
            tmpDs.setObject("board_code", arStr);
        }
        // Each point counts once. Flag "n" marks a parsed row, which iteratorFeederPart treats as
        // a used position, unlike its "Y" copies.
        tmpDs.setObject("dosage", BigDecimal.ONE); // 用量
        tmpDs.setObject("flg", "n");
        return tmpDs;
    }

    /**
     * 查询机台站位
     */
    private DataTable getDevMdPos(String orgCode, String dmdCode) {
        // 根据组织和设备code获取站位
        String sql = "select org_code ,dmd_code ,sub_code ,pos_code ,pos_seq ,pos_type ,track_num \n"
                + " from bs_dev_md_pos \n" + " where org_code=:org_code and dmd_code=:dmd_code ";
        // :org_code and :dmd_code are bound from this row. An empty result makes every sub_code
        // fall back to the first-letter rule.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dmd_code", dmdCode);
        return masterDaoHelper.select(sql, p);

    }

    /**
     * 迭代Feeder部分
     * @param devMdPosTable
     * @param feederPartMap
     * @param tmpDsList
     */
    private void iteratorFeederPart(DataTable devMdPosTable, Map<String, String> feederPartMap,
            List<DataRow> tmpDsList) {

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "iteratorFeederPart");
        }

        // For each tape-feeder location, the location is skipped when a row has that pos_code with
        // flg "N" in any case, or when its part has no such row. Otherwise copies of the part's rows
        // at the position of the first matching used row are added under this location.
        for (Map.Entry<String, String> entry : feederPartMap.entrySet()) {
            if (logger.isDebugEnabled()) {
                logger.debug("feederPartMap.key:[{}],value:[{}]", entry.getKey(), entry.getValue());
            }
            // SM431 step feeders such as "AF-12" are stored as "F12", so a feeder location of that
            // shape is taken the same way before it is compared and used.
            String[] split = entry.getKey().split("-");
            String posCode = StringUtils.equalsIgnoreCase(getProPrmSmtModelPro(),
                    SamsungSmtModelProEnum.SAMSUNG_SM431.getSmtModelPro()) && split.length == 2
                    ? StringUtils.right(StringUtils.trimToEmpty(split[0]), 1) + StringUtils.trimToEmpty(split[1])
                    : entry.getKey();
            String mtrlCode = entry.getValue();

            // 如果存在此站位且此站位使用，那么直接跳过
            Optional<DataRow> findAny = tmpDsList.parallelStream()
                    .filter(tmpDs -> Objects.equals(tmpDs.getString("pos_code"), posCode)
                            && "N".equalsIgnoreCase(tmpDs.getString("flg")))
                    .findAny();
            // Presence alone decides here, so findAny on the parallel stream is enough.
            if (findAny.isPresent()) {
                continue;
            }

            // 同一元件不存在时跳过
            Optional<DataRow> findFirst = tmpDsList.parallelStream()
                    .filter(tmpDs -> Objects.equals(tmpDs.getString("mtrl_code"), mtrlCode)
                            && "N".equalsIgnoreCase(tmpDs.getString("flg")))
                    .findFirst();
            // findFirst on a parallel stream still keeps list order, so the earliest parsed row of
            // the part picks the source position.
            if (!findFirst.isPresent()) {
                continue;
            }

            // The source position comes from the used row found above, and the target is this
            // feeder location.
            String srcPos = findFirst.get().getString("pos_code");
            // The part and position are compared as joined text, which collects every row of that
            // part at the source position, whatever its flg.
            List<DataRow> posDs = tmpDsList.parallelStream()
                    .filter(tmpDs -> Objects
                            .equals(tmpDs.getString("mtrl_code") + tmpDs.getString("pos_code"), mtrlCode + srcPos))
                    .collect(Collectors.toList());
            // Copies are appended while the loop runs. Because they carry flg "Y", they never
            // satisfy the used tests for later locations.
            addPosDsToTmpDsList(posCode, devMdPosTable, posDs, tmpDsList);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] end", "iteratorFeederPart");
        }
    }

    /**
     * 将元件资料按指定站位加入贴片资料
     * @param posCode
     * @param devMdPosTable
     * @param posDsList
     * @param tmpDsList
     */
    private void addPosDsToTmpDsList(String posCode, DataTable devMdPosTable, List<DataRow> posDsList,
            List<DataRow> tmpDsList) {

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "addPosDsToTmpDsList");
        }

        // Each copy starts from all fields of a source row, so coordinates, point_loc, board_code
        // and pos_type carry over. pos_code, sub_code and flg are then set for the new location.
        for (DataRow srcDs : posDsList) {
            DataRow posDs = DataRowImpl.create();
            posDs.addAll(srcDs);
            posDs.setObject("pos_code", posCode);

            // sub_code is derived for posCode by the same rule as in addTmpDs.
            Optional<DataRowImpl> posCodeFindFirst = devMdPosTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("pos_code"), posCode)).findFirst();
            if (posCodeFindFirst.isPresent()) {
                posDs.setObject("sub_code", posCodeFindFirst.get().getString("sub_code"));
            } else {
                // 未找到机台站位时按站位首字母判断
                String fc = posCode.substring(0, 1).toUpperCase();
                if (Objects.equals(fc, "R") || Objects.equals(fc, "T")) {
                    posDs.setObject("sub_code", "2");
                } else {
                    posDs.setObject("sub_code", "1");
                }
            }
            // "Y" marks a copy; the used-position tests in iteratorFeederPart pass over it.
            posDs.setObject("flg", "Y");
            tmpDsList.add(posDs);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] end", "addPosDsToTmpDsList");
        }
    }

    /**
     * 获取当前排拉记录proprm信息（设备提取的信息）
     */
    private DataRow getProPrm() {
        // pro_prm holds the model, encoding and other settings of the current line device. The
        // getters below read it again on each call.
        DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;

    }

    /**
     * 获取机型
     * @return
     */
    private String getProPrmSmtModelPro() {
        DataRow proPrm = getProPrm();
        // Gives an empty text when smt_model_pro is absent or empty, so the model comparisons
        // never receive null.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    /**
     * 获取文件编码
     */
    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // An empty result makes parseAtt decode as UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";

    }

    /**
     * Logs only when debug is enabled; addTmpDs uses it.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
