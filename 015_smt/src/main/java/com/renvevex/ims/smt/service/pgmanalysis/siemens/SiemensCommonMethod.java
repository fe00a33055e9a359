/*
 * Static helpers that turn raw Siemens program fields into normalized values. They cover a device
 * code plus a panel count from a device map, the last backslash segment of a path, a main material
 * code, a two-digit offset number and placement position codes. The methods keep no state and do
 * not call one another, so each can be changed on its own.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * <b>描述：</b>西门子通用参数解析方法类
 * <b>用法：</b>西门子通用参数解析方法类
 * <b>注意：</b>西门子通用参数解析方法类
 * </pre>
 */
public class SiemensCommonMethod {

    /**
     * Tab连捆数获取
     * @param subCount
     * @param devInfoMap
     * @param proDevCode
     * @return
     */
    public static String[] getTabCn(Integer subCount, Map<String, String> devInfoMap,  String proDevCode) {
        // Always returns a two-element array holding the device code and the count as text. A null
        // or empty map returns proDevCode as given. Otherwise the mapped value is used, so "DEV=2"
        // yields "DEV" and "2". A mapped value without "=" is returned whole with the default
        // count. A key absent from a non-empty map gives a null device code.
        List<String> devList = new ArrayList<>();

        String devCode = null;
        Integer tabCnValue = null;
        // A null subCount becomes 0, so the count slot never holds "null".
        Integer defaultTabCn = subCount;
        if (null == defaultTabCn) {
            defaultTabCn = 0;
        }

        if (null != devInfoMap && devInfoMap.size() > 0) {
            devCode = devInfoMap.get(proDevCode);

            if (null != devCode && devCode.contains("=")) {
                String[] tmpArr = devCode.split("=");
                devCode = tmpArr[0];
                // Only the text between the first and second "=" is read as the count. When
                // strToBigDecimal returns its null fallback, the default count is used.
                BigDecimal tmpArrDecimal = SmtPgmAnalysisUtil.strToBigDecimal(tmpArr[1], null);
                if (null != tmpArrDecimal) {
                    // intValue drops any fraction, so a parsed 2.7 becomes 2.
                    tabCnValue = tmpArrDecimal.intValue();
                } else {
                    tabCnValue = defaultTabCn;
                }
            } else {
                tabCnValue = defaultTabCn;
            }

        } else {
            devCode = proDevCode;
            tabCnValue = defaultTabCn;
        }

        String[] resultArr = new String[2];
        resultArr[0] = devCode;
        resultArr[1] = tabCnValue + "";
        return resultArr;
    }

    /**
     * 取最后一个\后面的值
     *
     * @param txt
     * @return
     */
    public static String getValue(String txt) {

        // Splits on single backslashes and keeps the trimmed last piece, so "C:\job\a.pgm " gives
        // "a.pgm". Text with no backslash is returned as is, untrimmed. split drops trailing empty
        // pieces, so "a\b\" gives "b".
        String result = txt;
        String[] arr = txt.split("\\\\");
        if (arr.length >= 2) {
            result = StringUtils.trimToEmpty(arr[arr.length - 1]);
        }
        return result;
    }

    /**
     * 物料编码多维度分割获取主物料编码
     *
     * @param mtrlSplitChar
     * @param proMtrlCode
     * @return
     */
    public static String getMtrlCode(String mtrlSplitChar, String proMtrlCode) {
        // Every comma-separated separator is first replaced with the control character U+001F, so
        // that one split handles all of them, and the piece before the first separator is kept.
        // With "-,_" and "AB-01_X" the result is "AB". Empty entries such as in "-,,_" change
        // nothing, since StringUtils.replace ignores an empty search string.
        String result = proMtrlCode;
        if (!StringUtils.isEmpty(mtrlSplitChar)) {
            String splitChar = "\u001F";
            String[] mtrlArr = mtrlSplitChar.split(",");

            for (String item : mtrlArr) {
                proMtrlCode = StringUtils.replace(proMtrlCode, item, splitChar);
            }

            String[] arr = proMtrlCode.split(splitChar);
            result = arr[0];

        }
        return result;
    }

    /**
     *  数值加偏移后左补零至两位
     * @param txt
     * @param x
     * @return
     */
    public static String autoCmp(String txt, Integer x) {

        // Returns "00" unless CoreUtils.isInteger accepts txt. Otherwise it returns txt plus x,
        // left-padded with zeros to two characters. ("5", 1) gives "06" and ("12", 0) gives "12".
        // ("123", 0) stays "123", because leftPad never truncates.
        String result = "00";
        Integer tmp = null;
        if (CoreUtils.isInteger(txt)) {
            tmp = Integer.parseInt(txt);
        }

        if (null != tmp) {
            Integer value = tmp + x;
            result = StringUtils.leftPad(value + "", 2, '0');
        }
        return result;
    }


    /**
     * Pos位转换
     * @param isTray
     * @param rawPos
     * @param tabCnValue
     * @return
     */
    public static String getPosCode(Integer isTray, String rawPos, Integer tabCnValue) {
        // Maps raw position 1 to 1, 0 to 4, 3 to 2, 2 to 3, and anything else to 0. It then
        // adjusts the result when the count is 2. rawPos, isTray and tabCnValue must be non-null,
        // because a switch on a null String and unboxing null both throw NullPointerException.
        String result = null;
        switch (rawPos) {
            case "1": {
                result = "1";
                break;
            }
            case "0": {
                result = "4";
                break;
            }
            case "3": {
                result = "2";
                break;
            }
            case "2": {
                result = "3";
                break;
            }
            default: {
                result = "0";
                break;
            }
        }

        // With a count of 2, raw positions 1, 0, 3 and 2 come out as 2, 3, 2 and 3 when isTray is
        // 1. When isTray is not 1 they come out as 1, 3, 3 and 3. Any other count leaves the base
        // mapping unchanged.
        if (isTray == 1 && tabCnValue == 2 && StringUtils.equalsIgnoreCase(result, "1")) {
            result = "2";
            if (tabCnValue == 2 && StringUtils.equalsIgnoreCase(result, "4")) {
                result = "3";
            }
        } else if (tabCnValue == 2 && StringUtils.equalsIgnoreCase(result, "2") && (isTray != 1)) {
            result = "3";
        } else if (tabCnValue == 2 && StringUtils.equalsIgnoreCase(result, "4")) {
            result = "3";
        }
        return result;
    }


    /**
     * Pos位转换
     * @param rawPos
     * @param tabCnValue
     * @return
     */
    public static String getPosCodeL4(String rawPos, Integer tabCnValue) {
        // Uses the same base mapping as getPosCode but has no tray case. With a count of 2 only a
        // mapped 4 changes, to 2, so raw "0" and raw "3" both give "2". tabCnValue must be
        // non-null, since intValue is called on it.
        String result = null;
        switch (rawPos) {
            case "1": {
                result = "1";
                break;
            }
            case "0": {
                result = "4";
                break;
            }
            case "3": {
                result = "2";
                break;
            }
            case "2": {
                result = "3";
                break;
            }
            default: {
                result = "0";
                break;
            }
        }

        if (tabCnValue.intValue() == 2 && StringUtils.equalsIgnoreCase(result, "4")) {
            result = "2";
        }
        return result;
    }
}
