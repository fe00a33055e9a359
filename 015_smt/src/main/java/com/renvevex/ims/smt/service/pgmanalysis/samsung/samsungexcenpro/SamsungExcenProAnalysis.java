/*
 * Turns a placement program attachment into placement result rows and error rows for the
 * AbstractPgmAnalysis framework. The attachment is tab-separated text held in the att_data bytes
 * of a row. parseAtt decodes it with the device's encode_code, or UTF-8 when that is unset, then
 * scans three sections in turn. The part information block builds a map from part to feeder
 * description, the Number of Array PCB line supplies a board count, and the Step Information block
 * yields one row per placement. Rows failing the column checks only add error rows; rows that pass
 * become result rows, repeated per board only when the device's smt_model_pro equals the
 * SAMSUNG_EXCEN_PRO model value.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungexcenpro;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 三星Excen-Pro的程式解析处理程式.
 *
 */
public class SamsungExcenProAnalysis extends AbstractPgmAnalysis {
    /**
     * Logger.
     */
    private Logger logger = LoggerFactory.getLogger(SamsungExcenProAnalysis.class);

    /**
     * 信息服务助手.
     */
    private MessageHelper messageHelper;

    /**
     * 类的构造方法.
     *
     * @param appBeanContext 上下文
     */
    public SamsungExcenProAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        // Kept in a field because every validation method builds its error text through it.
        messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * 解析Att数据.
     *
     * @param attRow Att数据行
     * @return 解析后的结果
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        String encodeCode = this.getEncodeCode();
        // An unknown or malformed encode_code makes Charset.forName throw here, outside the try
        // below, so that error reaches the caller without being wrapped in BusinessException.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        int rowIdx = -1;
        List<String> lines = null;
        try {
            // Any read failure is rethrown as a BusinessException with the same message, so
            // parsing stops and no partial result is returned.
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        // jbCount starts at 1 so that, without a usable board count, each placement is emitted
        // once.
        int iCount = lines.size();
        int jbCount = 1;
        int skipIndex = -1;
        int noIndex = -1;
        // 1.重新解析Att数据
        Map<String, String> feederListMap = new HashMap<String, String>(16);
        // Error rows gathered from every stage; they are returned even when the step section is
        // rejected and no placements are produced.
        List<DataRow> errorMsgList = new ArrayList<DataRow>();
        List<DataRow> resultFormList = new ArrayList<DataRow>();

        // 零件信息
        final String partInformationStr = "[partInformation]";

        // 1.1. 在att中查找零件信息
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> Objects.equals(x.toUpperCase(), partInformationStr.toUpperCase()),
                lines, -1);
        debug("find:[{}],rowIdx:[{}]", partInformationStr, rowIdx);
        if (rowIdx != -1) {
            // Requires at least two lines after the header, because the parser skips the line
            // right after it. For example, with 10 lines a header at index 7 passes (8 < 9) and
            // one at index 8 does not (9 < 9).
            if (rowIdx + 1 < iCount - 1) {// 1.1.2. 将零件信息存入map
                parsePartInformation(rowIdx, feederListMap, lines);
            }
        }
        /* 2.2. 查找关键字“Number of Array PCB：”，找到开头，并获取板数量 */
        final String numberOfArrayPcbStr = "Number of Array PCB:";
        // 2.2.1. 查找关键字“Number of Array PCB：”
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> x.toUpperCase().startsWith(numberOfArrayPcbStr.toUpperCase()),
                lines, -1);
        if (rowIdx != -1) {
            if (rowIdx + 1 < iCount - 1) {
                // 2.2.3. 得到板数量
                int boardCountInt = parseNumberOfArrayPcb(rowIdx, lines);
                // A missing, non-integer, zero or negative count leaves jbCount at 1.
                if (boardCountInt > 0) {
                    jbCount = boardCountInt;
                }
            }
        }

        // 3. 在att中查找“[Step Information]”
        final String stepInformationStr = "[Step Information]";
        // This search is a case-insensitive prefix test, unlike the exact-match test used for the
        // part information header, so text may follow the bracket on the same line.
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> x.toUpperCase().startsWith(stepInformationStr.toUpperCase()),
                lines, -1);
        // Stays false when the section is missing, too short, or lacks a required column; in those
        // cases no placement rows are returned.
        boolean continueRun = false;
        List<DataRow> tmpDsList = new ArrayList<DataRow>();
        // 3.1. 找到关键字“[Step Information]”
        if (rowIdx != -1) {
            if (rowIdx + 1 < iCount - 1) {
                continueRun = parseStepInformation(attRow.getString("att_name"), rowIdx, errorMsgList,
                        feederListMap, tmpDsList, lines);
            }
        }

        debug("continueRun:[{}]", continueRun);
        if (continueRun) {
            // The board multiplier applies only when smt_model_pro equals the SAMSUNG_EXCEN_PRO
            // model value; any other value forces a single copy.
            if (!Objects.equals(this.getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_EXCEN_PRO.getSmtModelPro())) {
                jbCount = 1;
            }
            debug("JBCount:[{}]", jbCount);

            // Each pass appends the same DataRow references, so a change to one copy shows in
            // every board's copy. For example, 3 placements with jbCount 4 give 12 entries.
            for (int i = 0; i < jbCount; i++) {
                if (null != tmpDsList && tmpDsList.size() > 0) {
                    resultFormList.addAll(tmpDsList);
                }
            }
        }

        // 3.1.1.3. 保存解析后的结果
        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * 解析零件信息.
     *
     * @param rowIdx        起始行号
     * @param feederListMap fedList集合
     * @param lines         原始数据
     */
    private void parsePartInformation(int rowIdx, Map<String, String> feederListMap, List<String> lines) {
        debug("method:[{}] begin", "parsePartInformation");

        // Skips the header and the line after it, so data starts two lines below the header.
        rowIdx = rowIdx + 2;
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rwoIdx:[{}],rowData:[{}]", i, rowData);

            // The block ends at the first line that is blank after trimming, or at the end of the
            // file.
            if (StringUtils.isEmpty(rowData)) {
                break;
            }

            String[] arr = rowData.split("\t");
            // Rows with fewer than four tab fields are ignored, and a repeated key keeps the later
            // row's value. For example, a row "a\tP1\tb\tD" maps P1 to D.
            if (arr.length > 3) {
                feederListMap.put(arr[1], arr[3]);
            }
        }
    }

    /**
     * 解析板数量.
     *
     * @param rowIdx 起始行号
     * @param lines  原始数据
     * @return 板数量
     */
    private int parseNumberOfArrayPcb(int rowIdx, List<String> lines) {
        int boardCountInt = 0;
        debug("methid:[{}] begin", "parseNumberOfArrayPcb");
        String rowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        // The count is read from the second ';'-separated field of the keyword line itself,
        // trimmed. For example, the line "Number of Array PCB:;4" gives 4.
        String[] arr = rowData.split(";");
        if (arr.length > 1) {
            String boardCount = StringUtils.trimToEmpty(arr[1]);
            // Anything CoreUtils.isInteger rejects leaves the result at 0, which parseAtt treats
            // as having no count.
            if (CoreUtils.isInteger(boardCount)) {
                boardCountInt = Integer.parseInt(boardCount);
            }
        }
        return boardCountInt;
    }

    /**
     * 解析att步骤信息.
     *
     * @param fileName      文件名
     * @param rowIdx        原始数据行，[Step Information]所在行
     * @param errorMsgList  错误信息
     * @param feederListMap feder集合
     * @param tmpDsList     结果集合
     * @param lines         原始数据
     * @return true：成功；false：失败
     */
    private boolean parseStepInformation(String fileName, int rowIdx, List<DataRow> errorMsgList
            , Map<String, String> feederListMap, List<DataRow> tmpDsList, List<String> lines) {
        debug("method:[{}] begin", "parseStepInformation");

        // The line right after the section header is read as the column title row.
        rowIdx = rowIdx + 1;
        if (rowIdx >= lines.size()) {
            debug("rowIdx:[{}],lines.size():[{}],return", rowIdx, lines.size());
            // Without a title row, the section counts as parsed but adds nothing.
            return true;
        }

        String rowDataTitle = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] arrTitle = rowDataTitle.split("\t");

        String refStr = "Ref.";
        String posxStr = "Pos X";
        String posyStr = "Pos Y";
        String posrStr = "Pos R";
        String fdrStr = "FDR";
        String partnameStr = "Partname";
        String skStr = "SK";

        // keyMap maps fixed internal keys to column names, and keyIndexMap maps those names to
        // positions in the title row. createTmpDs and checkArrIsValid reach every column through
        // both maps, so the two must use the same names.
        Map<String, String> keyMap = new HashMap<String, String>(16);
        keyMap.put("refStr", refStr);
        keyMap.put("posxStr", posxStr);
        keyMap.put("posyStr", posyStr);
        keyMap.put("posrStr", posrStr);
        keyMap.put("fdrStr", fdrStr);
        keyMap.put("partnameStr", partnameStr);
        keyMap.put("skStr", skStr);

        int refIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, refStr);
        int xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posxStr);
        int yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posyStr);
        int rIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, posrStr);
        int fdrIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, fdrStr);
        int partnameIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, partnameStr);
        int skIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, skStr);

        //没有找到标识列时，再尝试Part name列
        if (partnameIdx == -1) {
            // If the fallback header is found, its index is still stored under the "Partname" key,
            // so later lookups need no change. If neither header exists, the index stays -1.
            partnameIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "Part name");
        }

        Map<String, Integer> keyIndexMap = new HashMap<String, Integer>(16);
        keyIndexMap.put(refStr, refIdx);
        keyIndexMap.put(posxStr, xIdx);
        keyIndexMap.put(posyStr, yIdx);
        keyIndexMap.put(posrStr, rIdx);
        keyIndexMap.put(fdrStr, fdrIdx);
        keyIndexMap.put(partnameStr, partnameIdx);
        keyIndexMap.put(skStr, skIdx);


        // 3.1.1.1.3. 验证数据行中是否包含必须数据
        List<DataRow> validErrMsgList = validateArrIndex(keyIndexMap);
        // A single missing column rejects the whole section: its errors are kept, and false tells
        // parseAtt to emit no placements.
        if (null != validErrMsgList && validErrMsgList.size() > 0) {
            errorMsgList.addAll(validErrMsgList);
            return false;
        }

        // 3.1.1.1.4. 验证Att类型
        // 3.1.1.1.4.1. 读取下一行
        rowIdx = rowIdx + 1;
        // 3.1.1.1.4.2. PCB Attr数据
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);

            // Data rows end at the first blank line.
            if (StringUtils.isEmpty(rowData)) {
                break;
            }

            String[] arr = rowData.split("\t");
            // A row that again contains the "Ref." header text counts as a repeated title row and
            // is skipped by the filter below.
            int ngIdx = SmtPgmAnalysisUtil.getColumnIndex(arr, refStr);
            // Rows too short to hold the feeder and reference fields are skipped silently, before
            // those fields are indexed.
            if (arr.length <= Math.max(fdrIdx, refIdx)) {
                continue;
            }
            String fdrVal = arr[fdrIdx];
            String refVal = arr[refIdx];
            // Checks against rows already accepted by comparing feeder and reference joined
            // together. For example, feeder F10 with reference C1 matches any existing row whose
            // pos_code and point_loc join to F10C1.
            Optional<DataRow> findAny = tmpDsList.parallelStream().filter(resultForm->Objects.equals(resultForm.getString("pos_code") + resultForm.getString("point_loc"),fdrVal+ refVal)).findAny();
            // 跳过fdr为“A”、标题行以及站位+位号已存在的行
            // 3.1.1.1.4.2.1. 跳过不合法值
            if (arr.length > 10
                    && !Objects.equals(fdrVal.toUpperCase(), "A")
                    && ngIdx == -1
                    && !findAny.isPresent()) {

                // 3.1.1.1.4.2.2. 检查数据行字段合法性
                List<DataRow> valErrMsgList =
                        checkArrIsValid(fileName, i, keyMap, keyIndexMap, arr);
                // Every problem in the row is reported and the row is dropped. Valid rows are
                // converted and added, so the duplicate check sees them for later rows.
                if (null != valErrMsgList && valErrMsgList.size() > 0) {
                    errorMsgList.addAll(valErrMsgList);

                    // 3.1.1.1.4.2.3. 生成临时Ds
                } else {
                    DataRow tmpDs = createTmpDs(keyMap, keyIndexMap, arr, feederListMap);
                    tmpDsList.add(tmpDs);
                }
            }
        }

        // Returns true even when some rows failed validation; those failures only add error rows.
        return true;
    }

    /**
     * 根据数据行生成一行结果数据.
     *
     * @param keyMap        内部键与列名称的Map
     * @param keyIndexMap   列名称与列索引的Map
     * @param arr           数据行
     * @param feederListMap feder集合
     * @return 结果数据行
     */
    private DataRow createTmpDs(Map<String, String> keyMap, Map<String, Integer> keyIndexMap
            , String[] arr, Map<String, String> feederListMap) {
        DataRow resultForm = DataRowImpl.create();
        // dev_code comes from the device row currently being analysed, not from the file.
        resultForm.setObject("dev_code", this.getCurrentPlDevRow().getString("dev_code"));

        String skIdStr = keyMap.get("skStr");
        int skIdx = keyIndexMap.get(skIdStr);
        // The SK field is stored exactly as read, with no conversion.
        resultForm.setObject("is_skip", arr[skIdx]);

        // Each placement counts as one unit of material.
        resultForm.setObject("dosage", BigDecimal.ONE);
        String partnameIdStr = keyMap.get("partnameStr");
        int partnameIdx = keyIndexMap.get(partnameIdStr);
        String partnameVal = arr[partnameIdx];
        resultForm.setObject("mtrl_code", partnameVal);

        String fdrIdStr = keyMap.get("fdrStr");
        int fdrIdx = keyIndexMap.get(fdrIdStr);
        String fdrVal = arr[fdrIdx];
        resultForm.setObject("pos_code", fdrVal);

        // sub_code is chosen from the first two characters, upper-cased, and later checks override
        // earlier ones. For example, "f12" gives 1, "1R05" gives 2, "2F3" gives 3, and "T4" or
        // "R4" give 2. A prefix matching none of these, such as "3F", leaves sub_code unset.
        String fc = StringUtils.left(fdrVal, 2).toUpperCase();
        // F开头的站位为1
        if (Objects.equals(StringUtils.left(fc, 1), "F")) {
            resultForm.setObject("sub_code", "1");
        }
        if (Objects.equals(fc, "1F")) {
            resultForm.setObject("sub_code", "1");
        }
        if (Objects.equals(fc, "1R")) {
            resultForm.setObject("sub_code", "2");
        }
        if (Objects.equals(fc, "2F")) {
            resultForm.setObject("sub_code", "3");
        }
        if (Objects.equals(fc, "2R")) {
            resultForm.setObject("sub_code", "4");
        }

        if (Objects.equals(StringUtils.left(fc, 1), "T") || Objects.equals(StringUtils.left(fc, 1), "R")) {
            // T或R开头的站位，固定为2
            resultForm.setObject("sub_code", "2");
        }

        String pointLocStr = keyMap.get("refStr");
        int refIdx = keyIndexMap.get(pointLocStr);
        resultForm.setObject("point_loc", arr[refIdx]);

        String xIdStr = keyMap.get("posxStr");
        int xIdx = keyIndexMap.get(xIdStr);
        // Coordinates fall back to null when they cannot be parsed, but rows reaching this method
        // have already passed the X, Y and R checks in checkArrIsValid.
        resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], null));

        String yIdStr = keyMap.get("posyStr");
        int yIdx = keyIndexMap.get(yIdStr);
        resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], null));

        String rIdStr = keyMap.get("posrStr");
        int rIdx = keyIndexMap.get(rIdStr);
        resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], null));

        // A part name that is absent from the part information map, or mapped to an empty value,
        // gets an explicit null fed_desc.
        String val = feederListMap.get(partnameVal);
        if (!StringUtils.isEmpty(val)) {
            resultForm.setObject("fed_desc", val);
        } else {
            resultForm.setNull("fed_desc");
        }

        // Every row is given board 1, and the copies made in parseAtt for extra boards keep
        // board_code 1 as well.
        resultForm.setObject("board_code", "1");
        return resultForm;
    }

    /**
     * 验证数据行字段合法性.
     *
     * @param fileName    文件名
     * @param rowIdx      数据行号
     * @param keyMap      索引列名转成内部键Map，内部含(key - 列名称)，如：{"refStr"="Ref.", ...}
     * @param keyIndexMap 列名称与列索引的Map
     * @param arr         数据行
     * @return 错误信息，如果没有错误信息，返回空集合
     */
    private List<DataRow> checkArrIsValid(String fileName, int rowIdx, Map<String, String> keyMap
            , Map<String, Integer> keyIndexMap, String[] arr) {
        // All checks run, and each failure adds its own error row, so one line can yield several
        // messages. Row numbers in messages are 1-based (rowIdx + 1).
        List<DataRow> validErrMsgList = new ArrayList<DataRow>();

        // 1. 行长度不能小于10
        if (arr.length < 10) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0868");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 2. 物料代码不能为空
        String partnameStr = keyMap.get("partnameStr");
        int partnameIdx = keyIndexMap.get(partnameStr);
        String partnameVal = arr[partnameIdx];
        if (StringUtils.isEmpty(partnameVal)) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", mtrlCodeName, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 2.1. 物料代码超过数据库字段长度
        int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();
        // Length limits come from the database column definitions in BsColumnDescDef. The empty
        // check stops a value already reported as empty from also being reported as too long.
        if (!StringUtils.isEmpty(partnameVal) && partnameVal.length() > mtrlCodeLength) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846",
                    mtrlCodeName, partnameVal, mtrlCodeLength);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 3. 站位(Feeder位置)不能为空
        String fdrStr = keyMap.get("fdrStr");
        int fdrIdx = keyIndexMap.get(fdrStr);
        String fdrVal = arr[fdrIdx];
        if (StringUtils.isEmpty(fdrVal)) {
            String feederCodeName = messageHelper.getColumn("feeder_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", feederCodeName, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 3.1. Feeder长度超过数据库字段长度
        int feederCodeLength = BsColumnDescDef.FEEDER_CODE.getSize();
        if (!StringUtils.isEmpty(fdrVal) && fdrVal.length() > feederCodeLength) {
            String feederCodeName = messageHelper.getColumn("feeder_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846",
                    feederCodeName, fdrVal, feederCodeLength);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 3.2. Feeder值必须以F，或R，或T开头
        if (!fdrVal.toUpperCase().startsWith("F")
                && !fdrVal.toUpperCase().startsWith("R")
                && !fdrVal.toUpperCase().startsWith("T")
        ) {
            // An empty feeder also fails this prefix test, so it yields both SMT0863 and SMT0869.
            // The test ignores case: "f01" passes and "1F01" fails.
            String errMsg = messageHelper.getAsFormat("smt.msg.0869", fdrVal);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0869");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 4. 位号(Ref.)不能为空
        String refStr = keyMap.get("refStr");
        int refIdx = keyIndexMap.get(refStr);
        String refVal = arr[refIdx];
        if (StringUtils.isEmpty(refVal)) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", pointLocName, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 4.1. 位号超过数据库字段长度
        int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();
        // String.split never yields null elements, so refVal is never null here even without an
        // empty guard.
        if (refVal.length() > pointLocLength) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846",
                    pointLocName, refVal, pointLocLength);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 5. X值不合法
        String xIdStr = keyMap.get("posxStr");
        int xIdx = keyIndexMap.get(xIdStr);
        String xIdVal = arr[xIdx];
        // A null result marks the X value as invalid; the axis letter and the raw text are passed
        // into the message.
        BigDecimal xIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xIdVal, null);
        if (null == xIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "X", xIdVal, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 6. Y值不合法
        String yIdStr = keyMap.get("posyStr");
        int yIdx = keyIndexMap.get(yIdStr);
        String yIdVal = arr[yIdx];
        BigDecimal yIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yIdVal, null);
        if (null == yIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "Y", yIdVal, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 7. R值不合法
        String rIdStr = keyMap.get("posrStr");
        int rIdx = keyIndexMap.get(rIdStr);
        String rIdVal = arr[rIdx];
        BigDecimal rIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(rIdVal, null);
        if (null == rIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", "R", rIdVal, rowIdx + 1);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        return validErrMsgList;
    }

    /**
     * 验证数据行中是否包含必须数据.
     *
     * @param map 需要验证的字段名称和列索引Map
     * @return 错误集合
     */
    private List<DataRow> validateArrIndex(Map<String, Integer> map) {
        List<DataRow> errorMsgList = new ArrayList<DataRow>();
        // Adds one SMT0841 error for each column whose index is -1, naming the column by its
        // header text. HashMap iteration gives these errors no fixed order.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            int value = entry.getValue();
            if (value == -1) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0841", entry.getKey());
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0841");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
        }

        return errorMsgList;
    }

    /**
     * 得到提点参数行，即设备档案里的“pro_prm”字段.
     *
     * @return 提点参数行（格式化成DataRow类型）
     */
    private DataRow getProPrm() {
        // Reads pro_prm from the current device row as a DataRow; both getters below use the
        // result without a null check.
        DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    /**
     * 得到提点参数行中的“smt_model_pro”字段.
     *
     * @return smt_model_pro字段值
     */
    private String getProPrmSmtModelPro() {
        DataRow proPrm = this.getProPrm();
        // A missing or empty value is returned as the empty string rather than null.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    /**
     * 得到提点参数行中“encode_code”字段.
     *
     * @return encode_code字段值
     */
    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        // An empty result makes parseAtt fall back to UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Debug级别打印日志.
     *
     * @param format 消息格式
     * @param params 消息中占位符对应的值
     */
    private void debug(String format, Object... params) {
        // The level check avoids the logger.debug call when debug output is off, but each caller
        // still builds its varargs array.
        if (logger.isDebugEnabled()) {
            logger.debug(format, params);
        }
    }

}
