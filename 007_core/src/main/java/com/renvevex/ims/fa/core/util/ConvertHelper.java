package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 参数与结果集的转换帮助类
 * 
 * 该处理类，一方面完成JDBC查询结果的处理；另一方面，完成前台JSON数据与后台数据结构的转换。
 *
 */
public interface ConvertHelper {

    /**
     * 处理JDBC查询结果，将其转换为统一的对象结果集.
     *
     * @param rs          待处理的结果集
     * @param columnIndex 要处理的字段下标
     * @param sqlType     字段的SQL数据类型
     * @return 处理后的字段值
     * @exception SQLException JDBC异常
     *
     */
    Object getJdbcValue(ResultSet rs, int columnIndex, int sqlType)
            throws SQLException;

    /**
     * 处理接口参数数据,并转换为统一的对象结果集.
     *
     * @param fieldValue 字段值
     * @param typeValue  字段类型
     *
     * @return 转换后的字段值
     *
     */
    Object getRequestValue(Object fieldValue, String typeValue);

    /**
     * 处理请求对象.
     *
     * @param params 请求对象
     * 
     */
    void convertParams(Params params);

    /**
     * 将输入的对象转化为Params对象.
     *
     * @param mapData 输入的对象
     * @return 转化后的Params对象
     * 
     */
    Params createParams(Map<?, ?> mapData);

    /**
     * 处理查询请求对象.
     *
     * @param selectParams 查询请求对象
     * 
     */
    void convertSelectParams(SelectParams selectParams);

    /**
     * 将输入的数据集进行处理.
     *
     * @param tableData 输入的数据
     * 
     */
    void convertDataTable(DataTable tableData);

    /**
     * 将输入的数据集转化为DataTable对象.
     *
     * @param mapData 尚未处理的结果集数据
     * @return 处理后的结果集对象
     * 
     */
    DataTable createDataTable(Map<Object, Object> mapData);

    /**
     * 将对象转换为JSON字符串
     *
     * @param object 输入的Object对象
     * @return JSON格式的字符串
     * @throws UnsupportedOperationException 该操作未被支持
     *
     */
    default String objectToJson(Object object) {
        // By default this always throws. An implementation must override it before anything can
        // call it for JSON output.
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * 将JSON格式的字符串转换为对象
     *
     * @param <T>    输出的对象类型
     * @param json   JSON格式的字符串
     * @param value  输出对象的类型
     *
     * @return 输出类型为T的对象
     * @throws UnsupportedOperationException 该操作未被支持
     *
     */
    default <T> T jsonToObject(String json, Class<T> value) {
        // By default this always throws, whatever the JSON or target type. Only an overriding
        // implementation can return an object of type T.
        throw new UnsupportedOperationException("Operation is not supported.");
    }
}
