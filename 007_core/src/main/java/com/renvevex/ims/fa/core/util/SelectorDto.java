package com.renvevex.ims.fa.core.util;

/**
 * 选择器数据转移对象
 * <p>
 * 选择器数据转移对象
 * </p>
 *
 */

public interface SelectorDto {
    /**
     * 选择器代码
     *
     * @return 选择器代码
     */
    String getSelectorCode();

    /**
     * 本选择器是否有效
     *
     * @return 本选择器是否有效
     */
    boolean isValid();

    /**
     * 名称
     *
     * @return 名称
     */
    String getSelectorNameKey();

    /**
     * 列表列来自的表名
     *
     * @return 列表列来自的表名
     */
    String getListTableName();

    /**
     * 过滤SQL
     *
     * @return 过滤SQL
     */
    String getWhereSql();

    /**
     * 列表列,含表别名
     *
     * @return 列表列
     */
    String getListColumn();

    /**
     * 列表显示要取得的结果列
     * <p/>
     * 例: column1, column2, column3, column4 as aliasName
     *
     * @return 列表显示要取得的结果列
     */
    String getListResultColumn();

    /**
     * 列表列配置
     * <p/>
     * 例: columnCode,columnName,nullable,javaType ; columnCode,columnName,nullable,javaType ; ...
     * <br>
     * javaType:列数据类型 S-字符型,L-长整型,I--整型,N-数字型,D-日期型,DT-时间型
     *
     * @return 列表列配置
     */
    String getListColumnCfg();

    /**
     * 搜索列,含表别名
     *
     * @return 搜索列
     */
    String getSearchColumn();

    /**
     * 列表排序列,含表别名
     *
     * @return 列表排序列
     */
    String getListSortColumn();

    /**
     * 系统代码
     *
     * @return 系统代码
     */
    String getSystemCode();

    /**
     * 说明
     *
     * @return 说明
     */
    String getRemark();
}
