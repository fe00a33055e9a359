package com.renvevex.ims.fa.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 命令行参数工具
 *
 */
public class CmdArgsUtils {

    /**
     * 验证 key是否存在
     *
     * @param args    命令行参数
     * @param argName 参数名称
     * @return true 存在
     */
    public static boolean exists(String[] args, String argName) {
        return getIndex(args, argName) >= 0;
    }

    /**
     * 获取java命令参数 key对应的 value
     *
     * @param args    java 命令行参数
     * @param argName 参数名称
     * @return argName 对应的值, 如果不存argName 则返回空字符串
     */
    public static String getStringValue(String[] args, String argName) {
        int index = getIndex(args, argName);
        // A flag given as the last argument has no value and yields "". Values are trimmed.
        if (index >= 0 && index < (args.length - 1)) {
            return args[index + 1].trim();
        }
        return "";
    }

    /**
     * 获取int类型数据
     *
     * @param args    java 命令行参数
     * @param argName 参数名称
     * @return argName 对应的值, 如果不存argName 则返回0
     */
    public static int getIntValue(String[] args, String argName) {
        String v = getStringValue(args, argName);
        // A missing or empty value gives 0. A non-numeric value throws NumberFormatException.
        return StringUtils.isNotEmpty(v) ? Integer.parseInt(v) : 0;
    }

    /**
     * Matches "-" + argName exactly and case-sensitively, and the first occurrence wins. For
     * example, "mode" matches "-mode" but not "--mode" or "-MODE".
     */
    private static int getIndex(String[] args, String argName) {
        int result = -1;
        // 加-前缀
        argName = "-" + argName;
        for (int i = 0; i < args.length; i++) {
            if (StringUtils.equals(argName, args[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Sample run prints true, then console.
     */
    public static void main(String[] args) {
        String[] ags = new String[]{"-mode", "console"};
        System.out.println(CmdArgsUtils.exists(ags, "mode"));
        System.out.println(CmdArgsUtils.getStringValue(ags, "mode"));
        System.exit(0);
    }

}
