/*
 * Turns a Panasonic mounter program attachment into placement rows for the current device, plus a
 * list of line-level error rows. parseAtt decodes the text, then runs three section passes in a
 * fixed order. The %REPEAT block gives a count that becomes each row's board code. The %SETUP
 * block fills a map from feeder position (the digits after Z) to the PN(...) material code. The
 * %NCDATA lines are read last, because each one needs both results: it takes its material from
 * that map and its board code from the count. All three passes and the charset lookup read the
 * shared current device row that the base class supplies.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdobm;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 松下贴装机程序 插件
 */
public class PanasonicDoBmAnalysis extends AbstractPgmAnalysis {

    /**
     * Resolves the localized column names and formatted messages (smt.msg.0846/0859/0863) used in
     * every error row.
     */
    private MessageHelper messageHelper;
    private Logger logger = LoggerFactory.getLogger(PanasonicDoBmAnalysis.class);

    /**
     * The message helper comes from the same bean context the base class receives, so it is ready
     * before any parse call.
     */
    public PanasonicDoBmAnalysis(final AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }


    /**
     * Returns one ParserResult holding the placement rows from %NCDATA and all errors collected
     * across %SETUP and %NCDATA. A missing section does not fail the parse; it only leaves its
     * contribution empty, and with no %NCDATA the result has no placement rows at all.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        ParserResult result = new ParserResult();

        // 查找附件字符串编码
        final String encodeCode = this.getEncodeCode();
        // The charset comes from the device's pro_prm encode_code; when that is empty, UTF-8 is
        // used.
        final Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

        int jbCount = 0;  //出现在%REPEAT 的数量
        boolean flg = false;
        Map<String, String> aPartsMap = new HashMap<>(16);
        List<DataRow> errorMsgList = new ArrayList<>();
        String aMtrlCode = "";
        String aPosCode = "";

        List<String> lines = null;

        // Any read failure is rethrown as a BusinessException carrying the same message, so a file
        // that cannot be decoded stops the whole parse.
        try {
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        int rows = lines.size();
        int rowIdx = -1;

        // 查找含有%REPEAT的行
        rowIdx = findRepeatRowIdx(lines);
        // 如果存在%REPEAT 就统计其下的行数
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // Each section is parsed only when rowIdx + 1 < rows - 1, i.e. at least two lines
            // follow the header: with 5 lines, a header at index 2 passes (3 < 4), but a header at
            // index 3 is skipped (4 < 4 is false).
            jbCount = parseRepeatData(rowIdx, jbCount, lines);
        }

        // 查找含有%SETUP的行
        rowIdx = findSetupRowIdx(lines);
        // 解析Setup数据
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // This must run before parseNcdata, because %NCDATA lines that find no position in
            // aPartsMap are dropped.
            parseSetupData(rowIdx, aPosCode, aMtrlCode, aPartsMap, errorMsgList, lines);
        }

        // 查找含有%NCDATA的行
        rowIdx = findNcdataRowIdx(lines);
        // 解析附件
        if (rowIdx != -1 && rowIdx + 1 < rows - 1) {
            // jbCount is 0 here when %REPEAT is absent or empty; parseNcdata then raises it to 1
            // for the first row it emits.
            List<DataRow> resultFormList = parseNcdata(rowIdx, jbCount, aPartsMap, errorMsgList, lines);
            result.addResultList(resultFormList);
        }

        // Errors are added even when no rows are emitted, so the caller sees every rejected line.
        result.addErrorList(errorMsgList);
        return result;
    }

    // 查找含有%REPEAT的行，不区分大小写
    private Integer findRepeatRowIdx(List<String> lines) {
        debug("method:[{}] begin", "findRepeatRowIdx");

        int rowIdx = -1;
        String match = "%REPEAT";
        for (int i = 0; i < lines.size(); i++) {
            // The whole line, upper-cased, must equal the marker. Leading or trailing spaces, or
            // text after it, mean the header is not found and -1 is returned.
            if (Objects.equals(lines.get(i).toUpperCase(), match)) {
                rowIdx = i;
                break;
            }
        }

        debug("method:[{}] complete,rowIdx:[{}]", "findRepeatRowIdx", rowIdx);
        return rowIdx;
    }


    // 统计%REPEAT下连续出现的行数
    private Integer parseRepeatData(int rowIdx, Integer jbCount, List<String> lines) {
        debug("method:[{}] begin", "parseRepeatData");

        // Counting starts on the line after the header. With %REPEAT followed by three data lines
        // and then %MARK, the result is 3.
        rowIdx++;
        String rowData;
        for (int i = rowIdx; i < lines.size(); i++) {
            rowData = lines.get(i);
            //获取出现在%REPEAT下的行数(连续出现)
            //每行加一，碰到空字符串，或者%MARK，%RADMARK就停止
            if (StringUtils.isEmpty(rowData)
                    || Objects.equals(rowData.toUpperCase(), "%MARK")
                    || Objects.equals(rowData.toUpperCase(), "%RADMARK")) {
                // An empty line, %MARK or %RADMARK ends the count, compared without regard to
                // case. Any other line, including another % header, is counted.
                break;
            }

            ++jbCount;
        }

        debug("method:[{}] complete,jbCount:[{}]", "parseRepeatData", jbCount);
        return jbCount;
    }

    // 查找含有%SETUP的行
    private int findSetupRowIdx(List<String> lines) {
        debug("method:[{}] begin", "findSetupRowIdx");

        int rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Same exact, case-insensitive whole-line match as the %REPEAT search. Only the first
            // %SETUP is used.
            if (Objects.equals(lines.get(i).toUpperCase(), "%SETUP")) {
                rowIdx = i;
                break;
            }
        }

        debug("method:[{}] complete,rowIdx:[{}]", "findSetupRowIdx", rowIdx);
        return rowIdx;
    }

    // 解析Setup
    private void parseSetupData(int rowIdx, String aPosCode, String aMtrlCode, Map<String, String> aPartsMap, List<DataRow> errorMsgList, List<String> lines) {
        debug("method:[{}] begin", "parseSetupData");

        // Reads from the line after %SETUP until an empty line or any line starting with %. Each
        // line is handled on its own, so a bad line adds an error and the loop moves on to the
        // next.
        rowIdx++;
        String rowData;
        for (int i = rowIdx; i < lines.size(); i++) {
            rowData = lines.get(i);

            debug("rowIdx:[{}],rowData:[{}]", rowIdx, rowData);

            // 查找字符串开始字符为“%”的行
            if (StringUtils.isEmpty(rowData) || rowData.startsWith("%")) {
                break;
            }

            // Z后面的数字
            aPosCode = getNum(rowData, "Z");
            // getNum runs on the full line, before the PN trim below. For "PN(3),VACUUM(1,2),Z1,"
            // the position is "1".
            debug("aPosCode:[{}]", aPosCode);

            // PN(3),VACUUM(1,2),Z1,
            // RL1(360,0,1,33),RL1(360,0,34,51,1),RL1(360,0,52,79,2),RL1(364,0,82,82),RL1(364,0,84,86),
            // RL1(360,0,80,80),RL1(360,0,81,81),RL1(360,0,83,83),RL1(163,0,87,87)

            String pnStr = "PN(";
            if (rowData.toUpperCase().contains(pnStr)) {
                // The offset arithmetic cancels out, so the line is cut to begin at the first
                // "PN(" found without regard to case. Text before it, such as other parentheses,
                // can then no longer be picked up.
                rowData = rowData.substring(rowData.toUpperCase().indexOf(pnStr) - pnStr.length() + pnStr.length());
            }
            // Takes the text between the first "(" and the next ")"; for the sample line this is
            // "3", so "1" maps to "3". If there is no PN(, the first parenthesis group on the line
            // is used instead.
            aMtrlCode = StringUtils.substringBetween(rowData, "(", ")");
            debug("aMtrlCode:[{}]", aMtrlCode);

            String posCodeName;
            String mtrlCodeName;
            String errMsg;
            DataRow errRow;

            // A missing position is reported before a missing material, so a line lacking both
            // yields one SMT0863 error, naming pos_code and the 1-based line number.
            if (StringUtils.isEmpty(aPosCode)) {
                posCodeName = messageHelper.getColumn("pos_code");
                errMsg = messageHelper.getAsFormat("smt.msg.0863", posCodeName, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0863");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);

            } else if (StringUtils.isEmpty(aMtrlCode)) {
                mtrlCodeName = messageHelper.getColumn("mtrl_code");
                errMsg = messageHelper.getAsFormat("smt.msg.0863", mtrlCodeName, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0863");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);

            } else {

                // 正确解析出来添加到Map中
                aPartsMap.put(aPosCode, aMtrlCode);
            }
        }
    }

    // 查找含有%NCDATA的行，不区分大小写
    private int findNcdataRowIdx(List<String> lines) {
        debug("method:[{}] begin", "findNcdataRowIdx");

        int rowIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Exact, case-insensitive whole-line match, as for the other headers. Only the first
            // %NCDATA is parsed.
            if (Objects.equals(lines.get(i).toUpperCase(), "%NCDATA")) {
                rowIdx = i;
                break;
            }
        }

        debug("method:[{}] complete,rowIdx:[{}]", "findNcdataRowIdx", rowIdx);
        return rowIdx;
    }

    // 解析Ncdata
    private List<DataRow> parseNcdata(int rowIdx, int jbCount, Map<String, String> aPartsMap, List<DataRow> errorMsgList, List<String> lines) {
        debug("method:[{}] begin", "parseNcdata");

        List<DataRow> resultFormList = new ArrayList<>();

        // devCode is copied into every emitted row. dmdCode is read here but not written to any
        // row.
        DataRow currentPlDevRow = this.getCurrentPlDevRow();
        String devCode = currentPlDevRow.getString("dev_code");
        String dmdCode = currentPlDevRow.getString("dmd_code");

        // Reset per line. Any check that sets it keeps the line out of the result, but the other
        // checks still run so all its errors are collected.
        boolean flg = false; //当前行是否有错误

        String rowData;
        String x;
        String y;
        String r;
        String aPosCode;
        String aMtrlCode;
        String aLoc;
        String aStr;

        String posCodeName;
        String mtrlCodeName;
        String errMsg;
        DataRow errRow;

        DataRow resultForm;
        BigDecimal aPosCodeDecimal;

        // %NCDATA下一行开始
        rowIdx++;
        // Scanning stops at the first empty line or line starting with %, just as in %SETUP.
        for (int i = rowIdx; i < lines.size(); i++) {
            rowData = lines.get(i);

            debug("rowIdx:[{}],rowData:[{}]", i + 1, rowData);

            // 查找字符串开始字符为“%”的行
            if (StringUtils.isEmpty(rowData) || rowData.startsWith("%")) {
                break;
            }

            flg = false;
            // C902 Y108 V540 Z1 (0#CN0603_2R0=ER633) 90 1 1 1
            x = StringUtils.substringBetween(rowData, "X", "Y");
            // Each coordinate is the text between two axis letters, all case-sensitive and taken
            // at their first occurrence. X lies between X and Y, Y between Y and V, and rotation
            // between V and Z.
            y = StringUtils.substringBetween(rowData, "Y", "V");
            r = StringUtils.substringBetween(rowData, "V", "Z");
            // Z后面的数字
            aPosCode = getNum(rowData, "Z");
            // ( )里面的字符串就是点位置
            aLoc = StringUtils.substringBetween(rowData, "(", ")");

            // A coordinate that cannot be converted is reported as SMT0859 with the raw text and
            // the 1-based line number.
            BigDecimal xDecimal = SmtPgmAnalysisUtil.strToBigDecimal(x,null);
            if (null == xDecimal) {
                flg = true;
                errMsg = messageHelper.getAsFormat("smt.msg.0859", x, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0859");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }

            BigDecimal yDecimal = SmtPgmAnalysisUtil.strToBigDecimal(y,null);
            if (null == yDecimal) {
                flg = true;
                errMsg = messageHelper.getAsFormat("smt.msg.0859", y, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0859");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }

            BigDecimal rDecimal = SmtPgmAnalysisUtil.strToBigDecimal(r,null);
            if (null == rDecimal) {
                flg = true;
                errMsg = messageHelper.getAsFormat("smt.msg.0859", r, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0859");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }

            // Cleared for every line, so a material from an earlier line never carries over.
            aMtrlCode = null;

            // 查找料站位置，判断Map中是否存在
            if (StringUtils.isEmpty(aPosCode)) {
                flg = true;
                posCodeName = messageHelper.getColumn("pos_code");
                errMsg = messageHelper.getAsFormat("smt.msg.0863", posCodeName, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0863");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            } else {

                Set<String> keySet = aPartsMap.keySet();

                // A position that is absent from the %SETUP map flags the line without adding an
                // error message.
                if (keySet.contains(aPosCode)) {
                    aMtrlCode = aPartsMap.get(aPosCode);

                    debug("AParts contains APosCode:[{}]", aPosCode);

                    // 判断mtrlCode 长度是否超过最大长度
                    final int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();

                    // Compared against the mtrl_code column size, so an oversize material code is
                    // reported as SMT0846 instead of reaching the row.
                    if (aMtrlCode.length() > mtrlCodeLength) {

                        flg = true;

                        mtrlCodeName = messageHelper.getColumn("mtrl_code");
                        errMsg = messageHelper.getAsFormat("smt.msg.0846", mtrlCodeName, aMtrlCode, mtrlCodeLength);

                        errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0846");
                        errRow.setObject("msg", errMsg);

                        errorMsgList.add(errRow);
                    }
                } else {
                    flg = true;
                }
            }

            // The location in parentheses must be present (SMT0863) and fit the point_loc column
            // (SMT0846).
            debug("Flg:[{}]", flg);
            // 判断位置信息是否为空
            if (StringUtils.isEmpty(aLoc)) {
                flg = true;
                posCodeName = messageHelper.getColumn("point_loc");
                errMsg = messageHelper.getAsFormat("smt.msg.0863", posCodeName, i + 1);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0863");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }

            // 点位置的长度
            final int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();

            // 判断位置信息长度是否超过最大长度
            if (aLoc != null && aLoc.length() > pointLocLength) {
                // The length check is guarded by the null test because a line without parentheses
                // has already been flagged above.
                flg = true;

                mtrlCodeName = messageHelper.getColumn("point_loc");
                errMsg = messageHelper.getAsFormat("smt.msg.0846", mtrlCodeName, aLoc, pointLocLength);

                errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0846");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }

            if (!flg) {
                // The tail starts at the first ")", so it includes the ")" itself. For "...
                // (0#CN0603_2R0=ER633) 90 1 1 1" the tail is ") 90 1 1 1", 10 characters long.
                aStr = rowData.substring(rowData.indexOf(")"));

                debug("aStr:[{}]", aStr);

                //判断字符串长度是否小于10
                if (aStr.length() >= 10) {
                    // Tails shorter than 10 characters are dropped silently, without an error row.
                    String lastChar = aStr.substring(aStr.length() - 1);
                    // This is index 8 of the tail. In ") 90 1 1 1" it is a space, and the last
                    // character is "1".
                    String ninthChar = aStr.substring(8, 9);
                    // 判断aStr的结尾字符是否是7，第9字符是否是1
                    debug("Last char in AStr:[{}],9th char in AStr:[{}]", lastChar, ninthChar);
                    // The row is emitted only when the last character is not "7" and the ninth is
                    // not "1". The sample tail passes both tests.
                    if (!Objects.equals(lastChar, "7") && !Objects.equals(ninthChar, "1")) {
                        // Without %REPEAT lines the board code is "1" rather than "0".
                        if (jbCount == 0) {
                            jbCount = 1;
                        }

                        resultForm = DataRowImpl.create();

                        resultForm.setObject("mtrl_code", StringUtils.trimToEmpty(aMtrlCode));
                        resultForm.setObject("dev_code", devCode);
                        resultForm.setObject("dosage", BigDecimal.ONE);
                        aPosCodeDecimal = SmtPgmAnalysisUtil.strToBigDecimal(aPosCode,null);

                        // Positions up to and including 80 get sub_code "1" and higher ones "2":
                        // Z80 gives "1", Z81 gives "2". A position that does not convert also gets
                        // "2".
                        if (null != aPosCodeDecimal && aPosCodeDecimal.compareTo(new BigDecimal("80")) <= 0) {
                            resultForm.setObject("sub_code", "1");
                        } else {
                            resultForm.setObject("sub_code", "2");
                        }

                        resultForm.setObject("pos_code", aPosCode);
                        resultForm.setObject("x_point", xDecimal);
                        resultForm.setObject("y_point", yDecimal);
                        resultForm.setObject("r_point", rDecimal);
                        // All rows share the %REPEAT count as their board code, e.g. "3" when
                        // three lines followed %REPEAT.
                        resultForm.setObject("board_code", jbCount + "");
                        resultForm.setObject("point_loc", StringUtils.trimToEmpty(aLoc));

                        resultFormList.add(resultForm);
                    }
                }
            }
        }

        // Rows are in file order, one per accepted %NCDATA line, each with dosage 1.
        return resultFormList;
    }

    // 用正则表达式获取beginStr后紧跟的数字, 松下设备取数字用
    private String getNum(String content, String beginStr) {
        String result = null;

        // Only the first occurrence of beginStr counts, and the search is case-sensitive.
        int indexOf = content.indexOf(beginStr);

        if (indexOf == -1) {
            // With no occurrence this returns "", not null, so the callers' isEmpty checks treat
            // it as missing.
            return StringUtils.stripToEmpty(result);
        }

        // beginStr goes into the regex as written, so it must be a literal with no regex meaning,
        // like "Z".
        Pattern pattern = Pattern.compile(beginStr + "\\d+");
        Matcher matcher = pattern.matcher(content);
        // The first match must start exactly at the first occurrence. "AZ Z5" gives "", because
        // the first Z is not followed by digits.
        if (matcher.find() && matcher.start() == indexOf) {
            // substring(1) drops a one-character prefix: "Z12" gives "12".
            result = matcher.group().substring(1);
        } else {
            result = "";
        }

        return result;
    }

    // 获取主设备提取参数
    private DataRow getProPrm() {
        // pro_prm is read from the current device row as a nested DataRow.
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    // 获取附件字符编码
    private String getEncodeCode() {
        final DataRow proPrm = this.getProPrm();

        // Returns "" when encode_code is absent or empty, which makes parseAtt fall back to UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    // logger.debug
    private void debug(String format, Object... params) {
        // The level check lets a disabled debug level skip the call to the logger.
        if (logger.isDebugEnabled()) {
            logger.debug(format, params);
        }
    }
}
