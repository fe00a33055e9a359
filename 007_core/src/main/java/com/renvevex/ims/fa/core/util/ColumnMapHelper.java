package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

/**
 * 字段编码转换帮助接口
 * 
 * 该接口通过管理转换代码，实现系统中代码与名称键值对的缓存管理。
 *
 */
public interface ColumnMapHelper extends BaseCache {

    /**
     * 根据字段编码与字段值名称，获取该编码中定义的字段值代码.
     *
     * @param columnCode      字段编码
     * @param columnValueName 字段值名称
     * @return 如果存在返回字段值代码，如果不存在返回字段值名称
     *
     */
    String getColumnValue(String columnCode, String columnValueName);

    /**
     * 根据字段编码与字段值代码，获取该编码中定义的字段值名称.
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值代码
     * @return 如果存在返回字段值名称，如果不存在返回字段值代码
     *
     */
    String getColumnValueName(String columnCode, String columnValue);

    /**
     * 根据字段编码与字段值代码，获取该编码中定义的字段值名称.
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值代码
     * @return 如果存在返回字段值名称，如果不存在返回字段值代码
     *
     */
    String getColumnValueName(String columnCode, int columnValue);

    /**
     * 判断字段编码中是否包含该字段代码定义.
     *
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值代码
     * @return 存在返回true, 不存在返回false
     *
     */
    default boolean contain(String columnCode, int columnValue) {
        // The int code is written as plain decimal text, so it only matches codes stored that way.
        // For example, 5 matches "5" but not "05".
        return contain(columnCode, Integer.toString(columnValue));
    }

    /**
     * 判断字段编码中是否包含该字段代码定义.
     *
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值代码
     * @return 存在返回true, 不存在返回false
     *
     */
    boolean contain(String columnCode, String columnValue);

    /**
     * 检查字段值是否在字段编码的定义中，如不在则抛出异常<br>
     * 根据字段编码，检查字段值是否在缓存的代码中存在.
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值代码
     * @throws SystemException 如果字段编码中未包含该字段代码定义
     * 
     */
    default void checkColumnValue(String columnCode, int columnValue) throws SystemException {
        // Checks the same decimal text as contain, so a stored code "05" never passes for the int
        // 5.
        checkColumnValue(columnCode, Integer.toString(columnValue));
    }

    /**
     * 检查字段值是否在字段编码的定义中，如不在则抛出异常<br>
     * 根据字段编码，检查字段值是否在缓存的代码中存在.
     *
     * @param columnCode  字段编码
     * @param columnValue 字段值
     * @throws SystemException 如果字段编码中未包含该字段代码定义
     */
    void checkColumnValue(String columnCode, String columnValue) throws SystemException;

    /**
     * 根据字段编码获取该字段表示的字符串。<br>
     * 如该字段编码为正常定义的字段，则返回字段名称和字段值的组合表示，形如：[M=男,F=女]；<br>
     * 如该字段编码非常用的字段，不在管理的代码中，则返回空字符串。<br>
     *
     * @param columnCode 字段编码
     * @return 该字段的字符串表示
     *
     */
    String getColumnValueDesc(String columnCode);

    /**
     * 判断该编码是否已经定义在管理的代码中.
     *
     * @param columnCode 字段编码
     * @return 存在在返回true，不存在返回false
     * 
     */
    boolean exists(String columnCode);

    /**
     * 重置字段编码中的缓存数据.
     *
     * @param columnCode 字段编码
     * 
     */
    void reset(String columnCode);
}
