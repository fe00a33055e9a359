/*
 * Parses a tab-separated Samsung placement program file into result rows, one per placed part,
 * plus a list of error rows. parseAtt decodes the attachment bytes, then finds three sections by
 * their header lines. [PartInformation] fills a map from part name to feeder description, Number
 * of Array PCB: gives a board count, and [Step Information] supplies the placement rows. Each step
 * row is checked by checkArrIsValid and turned into a row by createTmpDs, which reads the
 * description map. The device row's pro_prm settings choose the charset and decide whether the
 * board count is applied.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungcp;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 三星 cp 程序文件（Tab 分隔）的解析
 */
@SuppressWarnings({"all"})
public class SamsungCpAnalysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(SamsungCpAnalysis.class);

    // Supplies the localized message text and column labels for every error row built here; it is
    // taken from the bean context in the constructor.
    private MessageHelper messageHelper;



    // The parent receives the same context, and the message helper is read from it once here.
    public SamsungCpAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    // Errors and results are gathered separately and both returned, so a file with some bad rows
    // still yields its good rows. Each section lookup passes the full line list and the same start
    // argument, so the three searches do not depend on one another.
    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        // 建立结果 DataSet 对象，准备后续往里面摆东西
        ParserResult result = new ParserResult();

        // 0.准备数据
        String encodeCode = getEncodeCode();
        // 编码
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        // 行数
        int rowIdx = -1;
        // 贴板
        int jbCount = 1;

        // 移除的字符
        int skipIndex = -1;
        // No
        int noIndex = -1;

        // 记录PartInformation的Axial & FeederNo位置
        Map<String, String> feederListMap = new HashMap<String, String>(16);

        // 准备错误文件集合
        List<DataRow> errorMsgList = new ArrayList<DataRow>();

        // 准备结果集合
        List<DataRow> resultFormList = new ArrayList<DataRow>();


        // 开始解析
        // 用一个List<String>接收 TextFileUtils.readLines 的结果
        List<String> lines = null;
        // A read failure is rethrown as a BusinessException with the same message, so nothing is
        // returned for an unreadable attachment.
        try {
            // 使用TextFileUtils的readLine方法
            lines = (List) TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        // 取得行数
        int iCount = lines.size();

        // 通过以上工作，我们已经获得文件包含的所有行，后面我们就在这些行中，分别检索我们的目标东西了。

        // 2.查看是否有[PartInformation]
        String partInformationStr = "[PartInformation]";
        // The section header must match the whole line, ignoring case; rowIdx becomes its index,
        // or -1 when it is absent.
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> Objects.equals(x.toUpperCase(),partInformationStr.toUpperCase()), lines, -1);

        if(rowIdx != -1) {
            // Needs room after the header: with 10 lines and the header at index 8, 9 < 9 fails
            // and the section is skipped, because the next line is a title and data only starts
            // after it.
            if(rowIdx + 1 < iCount - 1) {
                parsePartInformation(rowIdx, feederListMap, lines);
            }
        }

        // 3.Number of Array PCB:
        String numberOfArrPcbStr = "Number of Array PCB:";
        // Unlike the section headers, this label only has to start the line, because the count
        // follows it in the next tab-separated cell.
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> x.toUpperCase().startsWith(numberOfArrPcbStr.toUpperCase()), lines, -1);

        if(rowIdx != -1) {
            if(rowIdx + 1 < iCount - 1) {
                // 然后我们改变JBCount
                Integer boardCount = parseNumberOfArrayPcb(rowIdx, lines);
                // A missing, non-integer or non-positive count leaves jbCount at 1; for example,
                // the label, a tab and then 4 gives a count of 4.
                if(null != boardCount && boardCount > 0) {
                    jbCount = boardCount;
                }
            }
        }
        debug("JBCount:[{}]", jbCount);


        // 4.Step Information
        String stepInformationStr = "[Step Information]";
        // Matched as a prefix, so extra text after the closing bracket on the header line is still
        // accepted.
        rowIdx = SmtPgmAnalysisUtil.findStrInLine(x -> x.toUpperCase().startsWith(stepInformationStr.toUpperCase()), lines, -1);

        boolean continueRun = true;

        List<DataRow> tmpDsList = new ArrayList<DataRow>();

        if(rowIdx != -1) {
            // Moves rowIdx from the section header to the column title line that
            // parseStepInformation reads first.
            if(++rowIdx < iCount) {
                parseStepInformation(attRow.getString("att_name"), rowIdx, errorMsgList, feederListMap, tmpDsList, lines);
            }
        }
        debug("continueRun:[{}]", continueRun);

        if(continueRun) {
            // SM320
            if(!Objects.equals(getProPrmSmtModelPro(), SamsungSmtModelProEnum.SAMSUNG_SM320.getSmtModelPro())){
                // Only the SM320 model repeats the rows per array board; any other model setting,
                // including an empty one, keeps a single copy.
                jbCount = 1;
            }
            debug("JBCount:[{}]", jbCount);

            // 贴板总数 判断
            for(int i = 0; i < jbCount; i++) {
                // The whole list is added once per board, so 5 valid rows on 3 boards give 15
                // result rows; the copies are the same DataRow instances, and all of them keep
                // board_code 1.
                if(null != tmpDsList && tmpDsList.size() > 0) {
                    // 每个板子的负荷表中的元件位置，都是同一个值。
                    resultFormList.addAll(tmpDsList);
                }
            }
        }

        // 解析附件完成，将错误与解析成功的放入结果
        result.addErrorList(errorMsgList);
        // Result rows are returned even when errors were found; the caller receives both lists.
        result.addResultList(resultFormList);

        return result;
    }

    /**
     * 2.解析PartInformation
     * @param rowIdx
     * @param feederListMap
     * @param lines
     */
    private void parsePartInformation(Integer rowIdx, Map<String, String> feederListMap, List<String> lines) {
        // Fills feederListMap from the PartInformation table, mapping the second tab cell to the
        // fourth; createTmpDs later looks this map up by part name to set fed_desc.
        debug("method:[{}] begin", "parsepartInformation");
        /** 跳过标题行 */
        rowIdx = rowIdx + 2;
        // Starting at the header index plus 2 skips the header and its title line.
        for(int i = rowIdx; i < lines.size(); i++) {
            // 将lines.get(i) 的字符串内容赋值给 rowData
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            // The first line that is blank after trimming ends the table.
            if(StringUtils.isEmpty(rowData)) {
                break;
            }
            // Java's split drops trailing empty cells, so a row whose fourth cell is blank can
            // come back with three cells and be ignored.
            String[] arr = rowData.split("\t");
            // Rows with four or fewer cells are ignored, and a repeated key keeps the value from
            // its last row.
            if(arr.length > 3) {
                // 存储：真实名:Axial/FeederNo
                // put 键为arr[1],值为arr[3]
                feederListMap.put(arr[1], arr[3]);
            }
        }
    }

    /**
     * 3.获取板子数量
     * @param rowIdx 行数
     * @param lines 行的内容
     * @return
     */
    private Integer parseNumberOfArrayPcb(Integer rowIdx, List<String> lines) {
        // Reads only the label line itself: the trimmed second tab cell is the count, and null
        // means no usable number.
        debug("method:[{}] begin","parseNumberOfArrayPcb");
        Integer boardCount = null;
        // 将lines.get(rowIdx)的字符串内容赋值给 rowData
        String rowData = lines.get(rowIdx);
        String[] arr = rowData.split("\t");
        if(arr.length > 1) {
            String boardCountStr = arr[1].trim();
            if(CoreUtils.isInteger(boardCountStr)) {
                boardCount = Integer.parseInt(boardCountStr);
            }
        }
        return boardCount;
    }


    /**
     * 4.解析Step Information
     * @param fileName
     * @param rowIdx
     * @param errorMsgList
     * @param feederListMap
     * @param tmpDsList
     * @return
     */
    private boolean parseStepInformation(String fileName, int rowIdx, List<DataRow> errorMsgList, Map<String, String> feederListMap, List<DataRow> tmpDsList, List<String> lines) {
        // Locates the needed columns by header text on the title row and stops before any data row
        // if one is missing. It then walks the data rows until the first blank line, sending each
        // kept row through checkArrIsValid and, if it passes, through createTmpDs into tmpDsList.
        // It returns false only when a column is missing.
        debug("method:[{}] begin","parseStepInformation");
        /** 标题行 */
        // 将lines.get(rowIdx)的字符串内容赋值给 rowDataTitle
        String rowDataTitle = StringUtils.trimToEmpty(lines.get(rowIdx));
        String[] arrTitle = rowDataTitle.split("\t");

        // 特征码

        String refStr = "Ref.";
        String xStr = "Pos X";
        String yStr = "Pos Y";
        String rStr = "Pos R";
        String fdrStr = "FDR";
        String partnameStr = "partname";
        String partnameStr2 = "part name";
        String skStr = "SK";


        // 将以上字段放到一个Map里，取名为keyMap
        Map<String, String> keyMap = new HashMap<String, String>(16);
        // put  <String,String>
        keyMap.put("refStr", refStr);
        // keyMap maps a fixed logical key to the header text, and keyIndexMap maps that header
        // text to its column index; the helper methods go through both maps to reach a cell.
        keyMap.put("posXStr", xStr);
        keyMap.put("posYStr", yStr);
        keyMap.put("posRStr", rStr);
        keyMap.put("fdrStr", fdrStr);
        keyMap.put("partnameStr", partnameStr);
        keyMap.put("skStr", skStr);

        // 获取列索引号
        Integer refIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, refStr);
        Integer xIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, xStr);
        Integer yIdx= SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, yStr);
        Integer rIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, rStr);
        Integer fdrIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, fdrStr);
        Integer partnameIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, partnameStr);

        // Falls back to the spelling with a space. The index is still stored under the partname
        // key, so later lookups work for either header.
        if(partnameIdx == -1){
            partnameIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, partnameStr2);
        }

        Integer skIdx = SmtPgmAnalysisUtil.getContainsColumnIndex(arrTitle, skStr);

        Map<String, Integer> keyIndexMap = new HashMap<String, Integer>(16);
        // keyIndexMap is keyed by header text, so validateArrIndex can name the missing header in
        // its message.
        keyIndexMap.put(refStr, refIdx);
        keyIndexMap.put(xStr, xIdx);
        keyIndexMap.put(yStr, yIdx);
        keyIndexMap.put(rStr, rIdx);
        keyIndexMap.put(fdrStr, fdrIdx);
        keyIndexMap.put(partnameStr, partnameIdx);
        keyIndexMap.put(skStr, skIdx);

        // Every missing column adds its own SMT0841 error, and the whole step section is then
        // skipped without reading any data row.
        List<DataRow> validErrMsgList = validateArrIndex(keyIndexMap);
        if(null!=validErrMsgList && validErrMsgList.size() > 0) {
            errorMsgList.addAll(validErrMsgList);
            return false;
        }

        // Data rows start on the line after the title.
        rowIdx = ++rowIdx;

        for(int i = rowIdx; i<lines.size(); i++) {
            // 将lines.get(i)的字符串内容赋值给 rowData
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            if(StringUtils.isEmpty(rowData)) {
                break;
            }

            // Only the line as a whole is trimmed, so single cells keep their surrounding spaces,
            // and trailing empty cells are dropped, which shortens arr.
            String[] arr = rowData.split("\t");

            // 取经过 trim() 处理后的arr[fdrIdx]的值，将大写的值放入fdrVal
            String fdrVal = arr.length > fdrIdx ? arr[fdrIdx].toUpperCase().trim() : "";


            // 跳过FDR值为A的行
            if(Objects.equals(fdrVal, "A")) {
                // Rows whose feeder cell reads A are dropped before the length check, so they
                // never produce errors.
                continue;
            }

            // Rows too short to hold both the FDR and SK cells get an SMT0868 error naming the
            // file instead of failing with an index out of range.
            if(arr.length <= Math.max(fdrIdx, skIdx)) {
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0868");
                errRow.setObject("msg", messageHelper.getAsFormat("smt.msg.0868", new Object[]{fileName}));
                errorMsgList.add(errRow);
                continue;
            }

            // 取经过 trim() 处理后的arr[skIdx]的值，将大写的值放入skVal
            String skVal = arr[skIdx].toUpperCase().trim();
            // 只处理SK为N的行
            if(!Objects.equals(skVal, "N")) {
                // Rows with any SK value other than N are dropped without an error.
                continue;
            }

            // A row with any error adds only its errors and is never partly added to the results.
            List<DataRow> validMsgList = checkArrIsValid(fileName, i, keyMap, keyIndexMap, arr);

            if(null != validMsgList && validMsgList.size() > 0) {
                errorMsgList.addAll(validMsgList);
            }else {
                DataRow tmpDs = createTmpDs(keyMap, keyIndexMap, arr, feederListMap);
                tmpDsList.add(tmpDs);
            }
        }
        return true;
    }

    private List<DataRow> checkArrIsValid(String fileName, int rowIdx, Map<String, String> keyMap, Map<String, Integer> keyIndexMap, String[] arr) {

        List<DataRow> validErrMsgList = new ArrayList<DataRow>();

        // SMT0868 is added for fewer than ten cells, but checking goes on, so one row can report
        // several errors.
        if(arr.length < 10) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", new Object[]{fileName});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0868");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 从keyMap中取出partnameStr，存入String类型的partnameStr
        String partnameStr = keyMap.get("partnameStr");
        // 根据partnameStr取出Key，并将结果通过 intValue() 赋值给 int 类型的partnameIdx
        int partnameIdx = keyIndexMap.get(partnameStr);
        // 再将算出来的partnameIdx用于定位到原来的字符串数组
        String partnameVal = arr[partnameIdx];

        // Row numbers in messages are the zero-based line index plus one, which is the line number
        // in the file.
        if(StringUtils.isEmpty(partnameVal)) {
            // partnameVal 就是物料编码
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{mtrlCodeName, rowIdx+1});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }


        // mtrlCodeLength 比较 物料编码 长度是否超过了规定
        int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();

        // 物料编码不为空且长度超过限制
        if(!StringUtils.isEmpty(partnameVal) && partnameVal.length() > mtrlCodeLength) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{mtrlCodeName, partnameVal, mtrlCodeLength});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 从keymap中继续取出来，存进String类型的fdrStr里面
        String fdrStr = keyMap.get("fdrStr");

        // 根据String类型的fdrStr对keyIndexMap进行取出
        Integer fdrIdx = keyIndexMap.get(fdrStr);

        // 再用取出来的fdrIdx来对同行的字符数组进行定位
        String fdrVal = arr[fdrIdx];

        // 如果当前的字符串确实为空
        if(StringUtils.isEmpty(fdrVal)) {
            // 从messageHelper中取到的值存到String类型的feederCodeName里面
            String feederCodeName = messageHelper.getColumn("feeder_code");

            // 编码- String类型的feederCodeName为空，确定在哪一行
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{feederCodeName, rowIdx+1});

            // 调用DataRowImpl的create()方法创建DataRow实例。
            DataRow errRow = DataRowImpl.create();

            // 为DataRow设置键值对  键：msg_code  值:SMT0863
            errRow.setObject("msg_code", "SMT0863");

            // 为DataRow设置键值对  键：msg  值:errMsg
            errRow.setObject("msg", errMsg);

            // 将匹配到的结果放到错误集合中，
            validErrMsgList.add(errRow);
        }

        // As with the material code above and the reference below, the length limit comes from the
        // column definition in BsColumnDescDef.
        int feederCodeLength = BsColumnDescDef.FEEDER_CODE.getSize();

        // 判断fdrVal是否为空，如过fdrVal的长度超过了规定的长度
        if(!StringUtils.isEmpty(fdrVal) && fdrVal.length() > feederCodeLength) {
            String feederCodeName = messageHelper.getColumn("feeder_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{feederCodeName, fdrVal, feederCodeLength});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // FDR值必须以F、R或T开头
        if(!fdrVal.toUpperCase().startsWith("F") && !fdrVal.toUpperCase().startsWith("R") && !fdrVal.toUpperCase().startsWith("T")) {
            // Upper-casing makes f, r and t valid too; an empty feeder fails here as well, so it
            // reports both SMT0863 and SMT0869.
            String errMsg = messageHelper.getAsFormat("smt.msg.0869", new Object[]{fdrVal});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0869");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 从keymap中继续取出来，存进String类型 的refStr里面
        String refStr = keyMap.get("refStr");

        // 根据String类型的refStr对keyIndexMap进行取出
        Integer refIdx = keyIndexMap.get(refStr);

        // 再用取出来的refIdx来对同行的字符数组进行定位
        String refVal = arr[refIdx];

        // 判断String类型的refVal字符串是否为空
        if(StringUtils.isEmpty(refVal)) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0861", new Object[]{rowIdx+1});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0861");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }


        // 位号长度是否超过了规定
        int pointLocSize = BsColumnDescDef.POINT_LOC.getSize();
        // Measured on the raw cell, so any spaces around the reference count toward the limit.
        if(refVal.length()> pointLocSize){
            // 点位
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{pointLocName, refVal, pointLocSize});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            // 将当前errRow中的定义了错误信息的DataRow存到  验证错误信息的List<DataRow> 的 集合里面
            validErrMsgList.add(errRow);
        }

        String xIdStr = keyMap.get("posXStr");
        int xIdx = keyIndexMap.get(xIdStr);
        String xIdVal = arr[xIdx];
        // 将xIdVal通过工具箱变成BigDecimal对象
        BigDecimal xIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xIdVal, null);
        // strToBigDecimal is called with a null default, so null means the X cell did not parse; Y
        // and R below follow the same pattern with their own axis letter.
        if(null == xIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"X", xIdVal, rowIdx+1});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        String yIdStr= keyMap.get("posYStr");
        int yIdx= keyIndexMap.get(yIdStr);
        String yIdVal= arr[yIdx];
        // 将yIdVal通过工具箱变成BigDecimal对象
        BigDecimal yIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yIdVal, null);
        if(null == yIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"Y", yIdVal, rowIdx+1});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        String rIdStr = keyMap.get("posRStr");
        int rIdx = keyIndexMap.get(rIdStr);
        String rIdVal = arr[rIdx];
        // 将rIdVal通过工具箱变成BigDecimal对象
        BigDecimal rIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(rIdVal, null);
        if(null == rIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"R", rIdVal, rowIdx+1});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }
        // An empty list means the row passed every check.
        return validErrMsgList;
    }

    /**
     * 根据当前行数据构建一行结果
     */
    private DataRow createTmpDs(Map<String, String> keyMap, Map<String, Integer> keyIndexMap, String[] arr,
                                Map<String, String> feederListMap) {

        // Builds the output row from the same cells that checkArrIsValid accepted, so the number
        // parses here are expected to succeed.
        DataRow resultForm  = DataRowImpl.create();

        DataRow currentPlDevRow = getCurrentPlDevRow();
        // dev_code comes from the current device row and is the same for every row of this file.
        resultForm.setObject("dev_code", currentPlDevRow.getString("dev_code"));

        // 从HashMap 中取 出 skStr 的值并赋值给String类型的skIdStr
        String skIdStr = keyMap.get("skStr");
        // 使用 skIdStr 与 keyIndexMap 结合，来获取到索引
        // 通过从 keyIndexMap 中 拿到了 最终的定位skIdx
        int skIdx = keyIndexMap.get(skIdStr);
        // 使用 arr 与上步结合，得到真实的获取到 skVal，最终结果
        resultForm.setObject("is_skip", arr[skIdx].toLowerCase());

        // resultForm  --> mtrl_code
        // 从HashMap 中取 出 partnameStr的值并赋值给String类型的PartnameIdStr
        String partnameIdStr = keyMap.get("partnameStr");

        // 使用 PartnameIdStr 与 keyIndexMap 结合，来获取到索引
        // 通过从 keyIndexMap 中 拿到了 最终的定位partnameIdx
        int partnameIdx = keyIndexMap.get(partnameIdStr);

        // 再使用 partnameIdx 与 数组 arr 结合，来获取到索引 得到 partnameVal
        String partnameVal = arr[partnameIdx];

        // The part name cell is stored as the material code without trimming.
        resultForm.setObject("mtrl_code", partnameVal);


        // resultForm  --> dosage
        resultForm.setObject("dosage", BigDecimal.ONE);

        // resultForm  --> pos_code
        // 外部从keyMap里 拿到String类型的fdrStr，传给进来
        String fdrIdStr = keyMap.get("fdrStr");
        int fdrIdx = keyIndexMap.get(fdrIdStr);

        String fdrVal = arr[fdrIdx];
        // The raw feeder cell becomes the position code.
        resultForm.setObject("pos_code", fdrVal);

        // resultForm  --> sub_code
        String fc = StringUtils.left(fdrVal, 1).toUpperCase();
        // sub_code is 1 for F feeders and 2 for R or T; validation already rejected every other
        // first letter, so exactly one branch applies.
        if(Objects.equals(fc, "F")) {
            resultForm.setObject("sub_code", "1");
        }
        if(Objects.equals(fc, "R")) {
            resultForm.setObject("sub_code", "2");
        }
        if(Objects.equals(fc, "T")) {
            resultForm.setObject("sub_code", "2");
        }

        // resultForm  --> point_loc
        String pointLocStr = keyMap.get("refStr");
        int refIdx = keyIndexMap.get(pointLocStr);

        String refVal = arr[refIdx];
        resultForm.setObject("point_loc",refVal);


        // resultForm  --> x_point
        String xIdStr = keyMap.get("posXStr");
        int xIdx = keyIndexMap.get(xIdStr);
        String xIdVal = arr[xIdx];
        // strToBigDecimal方法-->转成BigDecimal
        resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(xIdVal, null));

        // resultForm  --> y_point
        String yIdStr = keyMap.get("posYStr");
        int yIdx = keyIndexMap.get(yIdStr);
        String yIdVal = arr[yIdx];
        // strToBigDecimal方法-->转成BigDecimal
        resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(yIdVal, null));

        // resultForm  --> r_point
        String rIdStr = keyMap.get("posRStr");
        int rIdx = keyIndexMap.get(rIdStr);
        String rIdVal = arr[rIdx];
        // strToBigDecimal方法-->转成BigDecimal
        resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(rIdVal, null));

        // 从PartInformation中取料站描述
        String partModelInfoStr = partnameVal;
        // Looks up the PartInformation description by part name; a missing or empty entry stores
        // an explicit null for fed_desc.
        String val = feederListMap.get(partModelInfoStr);
        if(!StringUtils.isEmpty(val)) {
            resultForm.setObject("fed_desc", val);
        }else {
            resultForm.setNull("fed_desc");
        }

        // Always board 1, also for the copies that parseAtt adds per board.
        resultForm.setObject("board_code", "1");

        return resultForm;
    }


    // Returns one SMT0841 error per column whose index is -1, with the header text as the message
    // argument; HashMap iteration gives these errors no fixed order.
    private List<DataRow> validateArrIndex(Map<String, Integer> map) {
        List<DataRow> errorMsgList = new ArrayList<DataRow>();
        // entrySet :Returns a Set view of the mappings contained in this map.
        for(Map.Entry<String, Integer> entry : map.entrySet()) {
            Integer value = entry.getValue();
            if(value == -1) {
                // entry.getKey() 即列名
                String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{entry.getKey()});
                DataRow errRow = DataRowImpl.create();
                // 将相关内容放置到DataRow
                errRow.setObject("msg_code", "SMT0841");
                errRow.setObject("msg", errMsg);
                // 最终结果放置到 错误信息的List集合
                errorMsgList.add(errRow);
            }
        }
        return errorMsgList;
    }

    private DataRow getProPrm() {
        // pro_prm is a nested row of the current device row that holds the program settings read
        // by the two getters below.
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getProPrmSmtModelPro() {
        DataRow proPrm = getProPrm();
        // An absent or empty setting becomes an empty string, so callers never receive null.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // The empty string makes parseAtt fall back to UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private void debug(String format, Object... params) {
        // logger是否以debug启动
        if (logger.isDebugEnabled()) {
            // Guarded so that nothing is logged unless debug is enabled for this class.
            logger.debug(format, params);
        }
    }

}
