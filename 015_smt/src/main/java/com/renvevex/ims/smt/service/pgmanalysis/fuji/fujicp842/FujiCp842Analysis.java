/*
 * Turns a Fuji CP842 placement program text file into placement rows for the current line device.
 * parseAtt decodes the attachment bytes. doWithBlockSequence collects placement points (reference,
 * X, Y, rotation, material) from the BLOCK/SEQUENCE+ area. doWithElement01 and doWithElement02
 * collect feeder positions per material from the ELEMENT 01+ and 02+ areas, with sub codes 1 and
 * 2. parseAtt then pairs the positions with the points of the same material in file order, writes
 * pos_code and sub_code onto the point rows, and builds one output row for each point that
 * received a position and whose reference does not start with mark.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujicp842;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.MtrlDsDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiCp842Analysis extends AbstractPgmAnalysis {

    private MessageHelper messageHelper;
    private Logger logger = LoggerFactory.getLogger(FujiCp842Analysis.class);

    /**
     * 构造函数
     *
     * @param appBeanContext 环境信息
     */
    public FujiCp842Analysis(AppBeanContext appBeanContext) {
        // The message helper comes from the same context that the base class receives.
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }


    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        // 最终的返回结果
        ParserResult finalResult = new ParserResult();

        // 错误消息列表
        List<DataRow> errorMsgList = new ArrayList<>();

        // An empty string here selects the UTF-8 default on the next line; a non-empty name that
        // the JVM does not know makes Charset.forName throw.
        String encodeCode = this.getEncodeCode();

        // 文件数据编码
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

        // 文件数据
        byte[] attData = attRow.getBytes("att_data");

        // 文件读取后的结果
        Collection<String> rawLines = new ArrayList<>();
        try {
            rawLines = TextFileUtils.readLines(attData, charset);
        } catch (Exception e) {
            // Any read failure is rethrown as a SystemException that keeps the original message
            // and cause.
            throw new SystemException(e.getMessage(), e);
        }

        // 如果文件为空，则直接退出
        if (rawLines.isEmpty()) {
            // An empty file yields a result with no rows and no errors.
            return finalResult;
        }

        // 文件的行数据
        List<String> lines = rawLines instanceof List ? (List<String>) rawLines : new ArrayList<>(rawLines);

        // 行索引
        Integer rowIdx = 0;

        List<MtrlDsDto> mtrlDsList = new ArrayList<>();
        List<DataRow> locDsList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        /*扫描程序组分块：BLOCK、SEQUENCE+*/
        rowIdx = FujiCommonMethod.findArea(0, Arrays.asList("\"BLOCK\",\"SEQUENCE+\""), lines);
        debug("rowIdx with findArea(0,[\"BLOCK\",\"SEQUENCE+\"]):[{}]",rowIdx);
        // 业务逻辑判断
        boolean hasBlockSequence = rowIdx != -1;

        // Without a BLOCK/SEQUENCE+ header no points are collected, so the output loop below has
        // nothing to emit and the result is empty, even if the ELEMENT areas hold positions.
        if (hasBlockSequence) {
            doWithBlockSequence(rowIdx, mtrlDsList, locDsList, lines);
        }

        //通过(ELEMENT，01)分块，获取元件列表：POS(符号)、PARTNUMBER(元件)
        doWithElement01(mtrlDsList, lines);

        //通过(ELEMENT，02)分块，获取元件列表：POS(符号)、PARTNUMBER(元件)
        doWithElement02(mtrlDsList, lines);

        // Both counts are keyed by the exact material code, while the two filters below compare
        // codes case-insensitively.
        Map<String, Long> mtrlStrsMap = new HashMap<>(16);
        Map<String, Long> locStrsMap = new HashMap<>(16);
        mtrlStrsMap = mtrlDsList.stream().collect(Collectors.groupingBy(MtrlDsDto::getMtrlCode, Collectors.counting()));
        locStrsMap = locDsList.stream().collect(Collectors.groupingBy(x -> x.getString("mtrl_code"), Collectors.counting()));
        // 第一层筛选，如物料编码相同
        for (Map.Entry<String, Long> entry : mtrlStrsMap.entrySet()) {
            String aMtrlCode = entry.getKey();
            long aPosCnt = entry.getValue();
            // 第二层筛选，机种物料等于线体物料
            List<MtrlDsDto> subMtrlDsList = mtrlDsList.stream().filter(x -> Objects.equals(x.getMtrlCode().toUpperCase(), aMtrlCode.toUpperCase())).collect(Collectors.toList());
            List<DataRow> subLocDsList = locDsList.stream().filter(x -> Objects.equals(DataRowUtils.getStringOrOldDef(x, "mtrl_code", "").toUpperCase(), aMtrlCode.toUpperCase())).collect(Collectors.toList());
            // Materials that have positions but no placement point are skipped entirely.
            if (null != subLocDsList && subLocDsList.size() > 0) {
                // A missing count is taken as zero, which the floor below then raises to one point
                // per position.
                Long aLocCnt = locStrsMap.get(aMtrlCode);
                if (null == aLocCnt) {
                    aLocCnt = 0L;
                }
                BigDecimal aLocCntDecimal = new BigDecimal(aLocCnt + "");
                BigDecimal aPosCntDecimal = new BigDecimal(aPosCnt + "");
                // Points per position are the point count divided by the position count, rounded
                // down. Example: 5 points and 2 positions give 2. Points 0–1 go to the first
                // position and points 2–3 to the second. Point 4 is never reached, keeps no
                // pos_code, and is dropped in the output loop.
                int locPerPos = NumberUtils.divide(aLocCntDecimal, aPosCnt, 0, RoundingMode.DOWN).intValue();
                // 一个位置代号含有一个点的情况
                if (locPerPos == 0) {
                    // Example: 1 point and 3 positions give 0, raised to 1. Each position then
                    // writes onto the same single point because of the clamp below, so the point
                    // ends up with the last position.
                    locPerPos = 1;
                }
                // 当前位置代号
                MtrlDsDto subMtrlDs = null;
                // 当前位置代号起始索引
                Integer mtrlDsIdx = 0;
                // 当前点位索引
                Integer locDsIdx = 0;
                // Positions are walked in the order the ELEMENT areas were read (layer 01 before
                // 02). Each position takes the next locPerPos points in BLOCK order, so the
                // pairing depends on the file order of both areas.
                for (int posNo = 0; posNo <= aPosCnt - 1; posNo++) {
                    // 超出范围时取最后一个位置代号
                    if (mtrlDsIdx > subMtrlDsList.size() - 1) {
                        mtrlDsIdx = subMtrlDsList.size() - 1;
                    }
                    subMtrlDs = subMtrlDsList.get(mtrlDsIdx);
                    for (int locNo = 0; locNo <= locPerPos - 1; locNo++) {
                        // Once the points run out, the index stays on the last point, so later
                        // positions overwrite its pos_code and sub_code instead of failing.
                        if (locDsIdx > subLocDsList.size() - 1) {
                            locDsIdx = subLocDsList.size() - 1;
                        }
                        DataRow subLocDs = subLocDsList.get(locDsIdx);
                        subLocDs.setObject("pos_code", subMtrlDs.getPosCode());
                        subLocDs.setObject("sub_code", subMtrlDs.getSubCode());
                        locDsIdx++;
                    }
                    mtrlDsIdx++;
                }
            }
        }
        // Every output row gets the device code of the line device currently being parsed.
        String devCode = super.getCurrentPlDevRow().getString("dev_code");
        //跳过没有找到位置代码的数据行，以及名字以mark开头的点位
        for (DataRow locDs : locDsList) {
            // Points that no position reached, and fiducial references starting with mark in any
            // case, produce no output row.
            if (locDs.notExistsOrIsEmpty("pos_code") || StringUtils.startsWithIgnoreCase(DataRowUtils.getStringOrOldDef(locDs, "point_loc", ""), "mark")) {
                continue;
            }
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", devCode);
            resultForm.setObject("is_skip", "n");
            resultForm.setObject("mtrl_code", locDs.getObject("mtrl_code"));
            resultForm.setObject("pos_code", locDs.getObject("pos_code"));
            resultForm.setObject("point_loc", locDs.getObject("point_loc"));
            resultForm.setObject("sub_code", locDs.getObject("sub_code"));
            resultForm.setObject("x_point", locDs.getObject("x_point"));
            resultForm.setObject("y_point", locDs.getObject("y_point"));
            resultForm.setObject("r_point", locDs.getObject("r_point"));
            // fed_desc is copied only when the point row holds a non-empty value.
            if (locDs.existsAndNotEmpty("fed_desc")) {
                resultForm.setObject("fed_desc", locDs.getObject("fed_desc"));
            }
            // verb_code repeats the material code, and each row counts one unit on board 1.
            resultForm.setObject("verb_code", locDs.getObject("mtrl_code"));
            resultForm.setObject("dosage", BigDecimal.ONE);
            resultForm.setObject("board_code", "1");
            resultFormList.add(resultForm);
        }

        // errorMsgList is handed over as built; no step in this parse adds to it.
        finalResult.addResultList(resultFormList);
        finalResult.addErrorList(errorMsgList);
        return finalResult;
    }

    /**
     * 扫描程序组分块：BLOCK、SEQUENCE+
     *
     * @param rowIdx      行索引
     * @param mtrlDsList  元件列表
     * @param locDsList   机台料站Point位置
     * @param lines       文件的行数据
     */
    private void doWithBlockSequence(Integer rowIdx, List<MtrlDsDto> mtrlDsList, List<DataRow> locDsList, List<String> lines) {
        debug("method:[{}] begin","doWithBlockQuence");
        String rowData;
        // rowIdx is the caller's header index. The title row sits directly below the header, and
        // data starts one row after the title.
        rowIdx++;
        // Quotes are stripped before splitting, so column names match without their surrounding
        // quotes.
        String[] arrTitle = StringUtils.remove(StringUtils.trimToEmpty(lines.get(rowIdx)), "\"").split(",");
        Integer locIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "REF");
        Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQX");
        Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQY");
        Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQQ");
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQPNA");
        rowIdx++;
        //缺少必要列时不处理
        if (locIdx <= -1 || xIdx <= -1 || yIdx <= -1 || rIdx <= -1 || mtrlIdx <= -1) {
            // If any of the five columns is missing, the method returns before reading data and
            // locDsList stays empty.
            return;
        }
        for (int i = rowIdx; i < lines.size(); i++) {
            rowData = StringUtils.remove(StringUtils.trimToEmpty(lines.get(i)), "\"");

            // 如果行没有数据，则结束循环
            String[] arr = rowData.split(",", -1);
            // A blank line splits into a single field, so the first line with three or fewer
            // fields ends the area and nothing after it is read.
            if (arr.length <= 3) {
                break;
            }

            // 如果Point编码为#，则不处理
            String locStr = arr[locIdx].toUpperCase();
            // A reference of # marks a row that is not a placement and is skipped.
            if (Objects.equals(locStr, "#")) {
                continue;
            }

            DataRow locDs = DataRowImpl.create();
            locDs.setObject("mtrl_code", arr[mtrlIdx]);
            locDs.setObject("point_loc", arr[locIdx]);
            // Coordinates are converted with zero passed as the fallback value.
            locDs.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], BigDecimal.ZERO));
            locDs.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], BigDecimal.ZERO));
            locDs.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], BigDecimal.ZERO));
            locDsList.add(locDs);
        }
    }

    /**
     * 通过(ELEMENT,01)分块，获取元件列表：POS(符号)、PARTNUMBER(元件)
     *
     * @param mtrlDsList 元件列表
     * @param lines      文件的行数据
     */
    private void doWithElement01(List<MtrlDsDto> mtrlDsList, List<String> lines) {
        debug("method:[{}] begin","doWithElement01");
        String rowData;
        //("ELEMENT", "01") 第1层;
        Integer rowIdx = FujiCommonMethod.findArea(0, Arrays.asList("\"ELEMENT\",\"01+\""), lines);
        debug("rowIdx with findArea(0,[\"ELEMENT\",\"01+\"]):[{}]",rowIdx);
        // 业务逻辑判断
        boolean hasElementQuence = rowIdx != -1;
        // If the ELEMENT 01+ header is absent, no layer-1 positions are added.
        if (hasElementQuence){
            // The title row follows the header, and data rows follow the title.
            rowIdx++;
            String rowDataTitle = StringUtils.remove(StringUtils.trimToEmpty(lines.get(rowIdx)), "\"");
            debug("rowIdx:[{}],rowDataTitle:[{}]",rowIdx,rowDataTitle);
            String[] arrTitle = rowDataTitle.split(",", -1);
            Integer posIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "POS");
            Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "PARTNUMBER");
            debug("posIdx:[{}],mtrlIdx:[{}]",posIdx,mtrlIdx);
            rowIdx++;
            //缺少必要列时不处理
            if (posIdx <= -1 || mtrlIdx <= -1){
                // A missing POS or PARTNUMBER column leaves mtrlDsList unchanged.
                return;
            }
            for (int i = rowIdx; i < lines.size(); i++) {
                rowData = StringUtils.remove(StringUtils.trimToEmpty(lines.get(i)), "\"");
                debug("rowIdx:[{}],rowData:[{}]",rowIdx,rowData);
                // 如果行没有数据，则结束循环
                String[] arr = rowData.split(",", -1);
                // Same end-of-area rule as the BLOCK parser: a line with three or fewer fields
                // stops the scan.
                if (arr.length <= 3) {
                    break;
                }
                MtrlDsDto mtrlDs = new MtrlDsDto();
                mtrlDs.setMtrlCode(arr[mtrlIdx]);
                // Sub code 1 marks layer 01. parseAtt copies it onto every point this position is
                // paired with.
                mtrlDs.setSubCode("1");
                // Only the last two characters of POS are kept and padded to two digits. Example:
                // POS 3 gives 1-03 and POS 105 gives 1-05, so POS values differing only before the
                // last two characters get the same code.
                String posNum = StringUtils.right(arr[posIdx], 2);
                mtrlDs.setPosCode("1-" + StringUtils.leftPad(posNum, 2, '0'));
                mtrlDsList.add(mtrlDs);
            }
        }
    }

    /**
     * 通过(ELEMENT,02)分块，获取元件列表：POS(符号)、PARTNUMBER(元件)
     *
     * @param mtrlDsList 元件列表
     * @param lines      文件的行数据
     */
    private void doWithElement02(List<MtrlDsDto> mtrlDsList, List<String> lines) {
        debug("method:[{}] begin","doWithElement02");
        String rowData;
        //("ELEMENT", "02") 第2层;
        Integer rowIdx = FujiCommonMethod.findArea(0, Arrays.asList("\"ELEMENT\",\"02+\""), lines);
        debug("rowIdx with findArea(0,[\"ELEMENT\",\"02+\"]):[{}]",rowIdx);
        // 业务逻辑判断
        boolean hasElementQuence = rowIdx != -1;
        // If the ELEMENT 02+ header is absent, no layer-2 positions are added. Rows are parsed
        // exactly as in doWithElement01.
        if (hasElementQuence) {
            rowIdx++;
            String rowDataTitle = StringUtils.remove(StringUtils.trimToEmpty(lines.get(rowIdx)), "\"");
            debug("rowIdx:[{}],rowDataTitle:[{]]",rowIdx,rowDataTitle);
            String[] arrTitle = rowDataTitle.split(",", -1);
            Integer posIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "POS");
            Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "PARTNUMBER");
            rowIdx++;
            //缺少必要列时不处理
            if (posIdx <= -1 || mtrlIdx <= -1) {
                return;
            }
            for (int i = rowIdx; i < lines.size(); i++) {
                rowData = StringUtils.remove(StringUtils.trimToEmpty(lines.get(i)), "\"");
                debug("rowData:[{}]",rowData);
                // 如果行没有数据，则结束循环
                String[] arr = rowData.split(",", -1);
                if (arr.length <= 3) {
                    break;
                }
                MtrlDsDto mtrlDs = new MtrlDsDto();
                mtrlDs.setMtrlCode(arr[mtrlIdx]);
                // Sub code 2 marks layer 02. These entries are appended after layer 01, so they
                // are paired with later points.
                mtrlDs.setSubCode("2");
                String posNum = StringUtils.right(arr[posIdx], 2);
                // The same two-character rule gives codes such as 2-07, kept apart from layer 1 by
                // the prefix.
                mtrlDs.setPosCode("2-" + StringUtils.leftPad(posNum, 2, '0'));
                mtrlDsList.add(mtrlDs);
            }
        }
    }

    /**
     * 获取参数信息
     *
     * @return 参数信息
     */
    private DataRow getProPrm() {
        // The parameter row is read from the current line device row on every call.
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    /**
     * 获取文件编码格式
     *
     * @return 文件编码
     */
    private String getEncodeCode() {
        DataRow proPrm = getProPrm();

        // An empty string means no encoding was configured, and parseAtt then falls back to UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * 调试信息
     *
     * @param msg           调试信息
     * @param args          调试信息的参数
     */
    private void debug(String msg, Object... args) {
        // 调试信息处理
        if (this.logger.isDebugEnabled()) {
            // The message is passed to the logger only when debug level is enabled.
            logger.debug(msg, args);
        }
    }
}
