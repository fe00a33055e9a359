/*
 * Holds string helpers shared by the JUKI parsers. One splits a text line into fields, and the
 * other pads the number after the dash in a position code.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki;

import com.renvevex.ims.fa.core.util.CoreUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Juki公共方法相关类
 * 
 */
public class JukiCommonMethod {

	/**
	 * 
	 * 对Text行用tab或者空格分割后的数组
	 * 
	 * @param txt
	 * @return
	 */
	public static String[] splitWithTabOrSpace(String txt) {
		// Every whitespace character becomes a tab, so one split handles mixed separators.
		// StringUtils.split drops empty tokens, so "A  B\tC" gives [A, B, C]. A null txt fails
		// here.
		String x = txt.replaceAll("\\s", "\t");
		return StringUtils.split(x, "\t");
	}

    /**
     * 选择中心包含-,部分需要将2位补0 <br>
     * X-8 转换X-08
     * @param proPrmIsPosFillzero
     * @param aPosCode
     * @return
     */
	public static String getPosCode(String proPrmIsPosFillzero, String aPosCode) {
		String result = null;
		// Padding applies only when the flag equals "Y" in any case and the code contains a dash.
		// Otherwise the code is returned unchanged.
		if (StringUtils.equalsIgnoreCase(proPrmIsPosFillzero, "Y") && StringUtils.containsIgnoreCase(aPosCode, "-")) {
			String posArr[] = aPosCode.split("-");
			String posArr1 = posArr.length > 1 ? StringUtils.trimToEmpty(posArr[1]) : "";
			// Only an integer second part is padded. "X- 8" becomes "X-08", and "X-AB" is left as
			// is.
			if( posArr.length > 1 && CoreUtils.isInteger(posArr1)) {
				String posArr1Str = StringUtils.trimToEmpty(posArr[1]);
				aPosCode = StringUtils.trimToEmpty(posArr[0]) + "-" + StringUtils.right(StringUtils.leftPad(posArr1Str, 2, '0'), 2);
			}
		}
		result = aPosCode;
		return result;
	}

}
