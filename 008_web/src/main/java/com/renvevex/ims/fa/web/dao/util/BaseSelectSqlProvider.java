package com.renvevex.ims.fa.web.dao.util;

/**
 * 基准 SELECT SQL 提供器
 *
 */
@FunctionalInterface
public interface BaseSelectSqlProvider
{
    /**
     * 获取基准 SELECT SQL
     * 
     * @param eventObject
     *            事件对象
     * @return 基准 SELECT SQL
     */
    public String getSql(final BaseSelectSqlEventObject eventObject);
}
