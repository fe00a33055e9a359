package com.renvevex.ims.fa.web.cluster;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.util.ServerDescDto;

import java.util.Collection;

/**
 * 全局助手
 */
public interface ClusterHelper {
    /**
     * 获取当前节点
     * @return
     */
    ServerDescDto getLocalNode();

    /**
     * 获取指定节点的日志列表
     * @param params
     *  <ul>
                 *  <li>[string]node_name OR $src_node_name 节点名称</li>
                 *  <li>[string]dir/$dir(!N) 要查看的目录</li>
                 * </ul>
     * @return 日志列表
     */
    Collection<FileDto> getLogList(DataRow params);

    /**
     * 获取日志信息
     * @param params 请求参数
     *  <ul>
     *  <li>[string] node_name 节点名称</li>
     *  <li>[string] file_name 文件名</li>
     *  <li>[long] offset 偏移</li>
     * </ul>
     * @return 日志数据
     * @throws SystemException 系统异常
     */
    byte[] getLogData(DataRow params) throws SystemException;

    /**
     * 获取节点信息
     * @param params 请求参数
     * <ul>
     *     <li>[string]node_name 节点名</li>
     * </ul>
     * @return 节点信息
     */
    DataRow getNodeInfo(DataRow params);

    /**
     * 根据请求参数，从服务器获取验证用数据
     * @param params 原始请求参数
     *  <ul>
     *      <lis>[string]method 请求指令</lis>
     *      <lis>[string]params 请求参数</lis>
     *      <lis>[string]nodeName 节点名称</lis>
     *      <lis>[long]ts 时间戳</lis>
     *  </ul>
     * @return 服务器验证用所需要传递的数据
     */
    DataRow getAuthData(DataRow params);
}
