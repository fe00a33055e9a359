package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字工具类
 * <p/>
 * 数字工具类,主要为了保证BigDecimal运算的精度。使用了BigDecimal，所以对于long类型的处理不会失去精度，但是性能会比直接处理基本类型低很多，若本工具类自己使用，大可无忧，但
 * 若跟外部程序接口，转换会影响性能。
 *
 */

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * 是否相等
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否相等
     */
    public static boolean equal(final BigDecimal v1, final int v2) {
        return equal(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否相等
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否相等
     */
    public static boolean equal(final BigDecimal v1, final long v2) {
        return equal(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否内容一致
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 是否内容一致
     */
    public static boolean equal(final BigDecimal v1, final BigDecimal v2) {
        // compareTo ignores scale, so 2.0 and 2.00 count as equal here, although BigDecimal.equals
        // would say they differ. A null on either side throws NullPointerException.
        return v1.compareTo(v2) == 0;
    }

    /**
     * 是否不相等
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否不相等
     */
    public static boolean notEqual(final BigDecimal v1, final int v2) {
        return notEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否不相等
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否不相等
     */
    public static boolean notEqual(final BigDecimal v1, final long v2) {
        return notEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否内容不一致
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 是否内容不一致
     */
    public static boolean notEqual(final BigDecimal v1, final BigDecimal v2) {
        return v1.compareTo(v2) != 0;
    }

    /**
     * 是否值大于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值大于
     */
    public static boolean greater(final BigDecimal v1, final int v2) {
        return greater(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值大于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值大于
     */
    public static boolean greater(final BigDecimal v1, final long v2) {
        return greater(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值大于
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 是否值大于
     */
    public static boolean greater(final BigDecimal v1, final BigDecimal v2) {
        return v1.compareTo(v2) > 0;
    }

    /**
     * 是否值大于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值大于等于
     */
    public static boolean greaterEqual(final BigDecimal v1, final int v2) {
        return greaterEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值大于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值大于等于
     */
    public static boolean greaterEqual(final BigDecimal v1, final long v2) {
        return greaterEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值大于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值大于等于
     */
    public static boolean greaterEqual(final BigDecimal v1, final BigDecimal v2) {
        return v1.compareTo(v2) >= 0;
    }

    /**
     * 是否值小于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值小于
     */
    public static boolean less(final BigDecimal v1, final int v2) {
        return less(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值小于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值小于
     */
    public static boolean less(final BigDecimal v1, final long v2) {
        return less(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值小于
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 是否值小于
     */
    public static boolean less(final BigDecimal v1, final BigDecimal v2) {
        return v1.compareTo(v2) < 0;
    }

    /**
     * 是否值小于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值小于等于
     */
    public static boolean lessEqual(final BigDecimal v1, final int v2) {
        return lessEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值小于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值小于等于
     */
    public static boolean lessEqual(final BigDecimal v1, final long v2) {
        return lessEqual(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 是否值小于等于
     *
     * @param v1 值1
     * @param v2 值2
     * @return 是否值小于等于
     */
    public static boolean lessEqual(final BigDecimal v1, final BigDecimal v2) {
        return v1.compareTo(v2) <= 0;
    }

    /**
     * 加法
     *
     * @param args 要相加的数据
     * @return 相加的和
     */
    public static BigDecimal add(final BigDecimal... args) {
        // args needs at least one element; an empty array throws ArrayIndexOutOfBoundsException. A
        // single element is returned as is.
        BigDecimal result = args[0];

        for (int i = 1; i < args.length; i ++) {
            result = add(result, args[i]);
        }

        return result;
    }

    /**
     * 加法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 相加的和
     */
    public static BigDecimal add(final BigDecimal v1, final int v2) {
        return add(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 加法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 相加的和
     */
    public static BigDecimal add(final BigDecimal v1, final long v2) {
        return add(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 加法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 相加的和
     */
    public static BigDecimal add(final BigDecimal v1, final double v2) {
        // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1 instead of the
        // long binary expansion. NaN or infinity throws NumberFormatException.
        return add(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 加法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 相加的和
     */
    public static BigDecimal add(final BigDecimal v1, final BigDecimal v2) {
        // No scale is applied, so unlike multiply and divide the sum keeps the larger scale of its
        // operands.
        return v1.add(v2);
    }

    /**
     * 减法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1减v2的差
     */
    public static BigDecimal subtract(final BigDecimal v1, final int v2) {
        return subtract(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 减法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1减v2的差
     */
    public static BigDecimal subtract(final BigDecimal v1, final long v2) {
        return subtract(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 减法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1减v2的差
     */
    public static BigDecimal subtract(final BigDecimal v1, final double v2) {
        return subtract(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 减法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return v1减v2的差
     */
    public static BigDecimal subtract(final BigDecimal v1, final BigDecimal v2) {
        return v1.subtract(v2);
    }

    /**
     * 乘法
     *
     * @param args 要乘的数据
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal... args) {
        BigDecimal result = args[0];

        for (int i = 1; i < args.length; i ++) {
            // Intermediate products keep their full scale; only the final product is cut to the
            // QTY precision. At a precision of 2, 1.005 × 1.005 × 100 gives 101.00.
            result = result.multiply(args[i]);
        }
        // This also runs for a single argument, so multiply(x) returns x cut to the QTY precision.
        return result.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final int v2) {
        return multiply(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final long v2) {
        return multiply(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final double v2) {
        return multiply(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 乘法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final BigDecimal v2) {
        // RoundingMode.DOWN truncates toward zero, so -1.239 at scale 2 becomes -1.23, not -1.24.
        // setScale also pads with zeros, so 5 becomes 5.00.
        return v1.multiply(v2).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final int v2, int scale, RoundingMode roundingMode) {
        return multiply(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final long v2, int scale, final RoundingMode roundingMode) {
        return multiply(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 乘法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final double v2, int scale, final RoundingMode roundingMode) {
        return multiply(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 乘法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return 乘积
     */
    public static BigDecimal multiply(final BigDecimal v1, final BigDecimal v2, int scale, final RoundingMode roundingMode) {
        // With RoundingMode.UNNECESSARY this throws ArithmeticException whenever the product has
        // more digits than scale allows.
        return v1.multiply(v2).setScale(scale, roundingMode);
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final int v2) {
        return divide(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final long v2) {
        return divide(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final double v2) {
        return divide(v1, BigDecimal.valueOf(v2));
    }

    /**
     * 除法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final BigDecimal v2) {
        // The quotient is truncated to the QTY precision: 10 / 3 at scale 2 gives 3.33. A zero
        // divisor throws ArithmeticException.
        return v1.divide(v2, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final int v2, int scale, final RoundingMode roundingMode) {
        return divide(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final long v2, int scale, final RoundingMode roundingMode) {
        return divide(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 除法
     *
     * @param v1 值1
     * @param v2 值2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final double v2, int scale, final RoundingMode roundingMode) {
        return divide(v1, BigDecimal.valueOf(v2), scale, roundingMode);
    }

    /**
     * 除法
     *
     * @param v1 参数1
     * @param v2 参数2
     * @param scale 小数位
     * @param roundingMode 舍入模式
     * @return v1除v2的商
     */
    public static BigDecimal divide(final BigDecimal v1, final BigDecimal v2,
                                    int scale, RoundingMode roundingMode) {
        return v1.divide(v2, scale, roundingMode);
    }

    /**
     * 求最小值
     *
     * @param args 要比较的数据
     * @return 最小值
     */
    public static BigDecimal min(final BigDecimal... args) {
        BigDecimal min = args[0];

        for (int i = 1; i < args.length; i ++) {
            // The comparison is strict, so among equal values such as 1.0 and 1.00 the first one,
            // with its scale, is returned. max below behaves the same.
            if (less(args[i], min)) {
                min = args[i];
            }
        }

        return min;
    }

    /**
     * 求最大值
     *
     * @param args 要比较的数据
     * @return 最大值
     */
    public static BigDecimal max(final BigDecimal... args) {
        BigDecimal max = args[0];

        for (int i = 1; i < args.length; i ++) {
            if (greater(args[i], max)) {
                max = args[i];
            }
        }

        return max;
    }

    /**
     * 转换为字符串
     *
     * @param value 要转换的数据
     * @return 转换后的数据
     */
    public static String toStr(final BigDecimal value) {
        if (value == null) {
            return "";
        } else {
            // stripTrailingZeros turns 1.500 into 1.5. toPlainString avoids the exponent form, so
            // 100 stays "100" rather than "1E+2". Null gives the empty string.
            return value.stripTrailingZeros().toPlainString();
        }
    }

    /**
     * 转换为字符串
     *
     * @param value 要转换的数据
     * @return 转换后的数据
     */
    public static String toStr(final int value) {
        return Integer.toString(value);
    }

    /**
     * 转换为字符串
     *
     * @param value 要转换的数据
     * @return 转换后的数据
     */
    public static String toStr(final long value) {
        return Long.toString(value);
    }

    /**
     * 转换为字符串
     *
     * @param value 要转换的数据
     * @return 转换后的数据
     */
    public static String toStr(final double value) {
        // NaN or infinity throws NumberFormatException here instead of producing text.
        return toStr(BigDecimal.valueOf(value));
    }
}
