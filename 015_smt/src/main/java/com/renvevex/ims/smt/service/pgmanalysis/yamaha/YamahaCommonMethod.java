/*
 * Converts a numeric feeder slot string into a two-digit position code with a -1 or -2 suffix. Odd
 * and even slots are paired, and the double-position flag decides which of the pair gets which
 * suffix.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha;

import com.renvevex.ims.fa.core.util.CoreUtils;

import org.apache.commons.lang3.StringUtils;

public class YamahaCommonMethod {

    /**
     * @param aLocStr 根据feeder Page Page_No + num1/2 ,组合成 Document机台位置格式
     * @return feeder的位置 机台位置 PosCode   PrmIsDoublePos ---> Y 1 左 ； N 2右
     */
    public static String getPos(String proPrmIsDoublePos1, String aLocStr) {
        String aResult = null;
        // Input that CoreUtils.isInteger refuses raises a NumberFormatException with no message.
        if (!CoreUtils.isInteger(aLocStr)) {
            throw new NumberFormatException();
        }

        int locNum = Integer.parseInt(aLocStr);
        // Slots 2k-1 and 2k share one prefix. With flag Y, slot 6 becomes 5 and gives "05-2",
        // while slot 5 gives "05-1". Without Y the suffixes swap, so 6 gives "05-1" and 5 gives
        // "05-2". The flag check ignores case, and null counts as not Y.
        Integer f = locNum % 2;
        if (f == 0) {//偶数
            locNum = locNum - 1;
            if (StringUtils.equalsIgnoreCase(proPrmIsDoublePos1,"Y")) {
                // leftPad widens single digits to two characters and right keeps only the last
                // two, so slot 124 becomes 123 and then "23-2".
                aResult = StringUtils.right(StringUtils.leftPad(locNum + "", 2, '0'), 2) + "-2";
            } else {
                aResult = StringUtils.right(StringUtils.leftPad(locNum + "", 2, '0'), 2) + "-1";
            }
        } else {//奇数
            if (StringUtils.equalsIgnoreCase(proPrmIsDoublePos1,"Y")) {
                aResult = StringUtils.right(StringUtils.leftPad(locNum + "", 2, '0'), 2) + "-1";
            } else {
                aResult = StringUtils.right(StringUtils.leftPad(locNum + "", 2, '0'), 2) + "-2";
            }
        }
        return aResult;
    }
}
