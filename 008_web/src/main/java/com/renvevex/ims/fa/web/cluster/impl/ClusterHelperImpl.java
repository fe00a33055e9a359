/*
 * Answers log listings, log contents, node info and auth data for a named cluster node. Each
 * public method first checks node_name, then either serves the request on this node through
 * NodeUtils (the two log methods only) or finds the node among the monitored server nodes and
 * relays the request over HTTP to that node's internal /system endpoint. An unknown node name
 * raises SystemException with a formatted message.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.cluster.util.NodeUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cluster.util.AbstractClusterHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 集群助手，为业务层提供支持
 */
public class ClusterHelperImpl extends AbstractClusterHelper {

    @Autowired
    private CheckHelper checkHelper;//检查助手

    @Autowired
    private RestTemplateHelper restTemplateHelper;//请求助手

    @Autowired
    private MessageHelper messageHelper;//消息助手

    /**
     * Gives both the local node, used to decide between local and remote handling, and the cluster
     * node list that getNode searches.
     */
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;//服务器助手

    /**
     * Supplies the servlet context path appended to every remote URL.
     */
    @Autowired
    private ConfigHelper configHelper;//配置助手

    /**
     * 获取指定节点的日志列表
     * @param params 请求参数
     *  <ul>
     *                 <li>[string]node_name OR $src_node_name 节点名称</li>
     *                 <li>[string]dir/$dir(!N) 要查看的目录</li>
     *                </ul>
     * @return 日志列表
     */
    @Override
    public Collection<FileDto> getLogList(DataRow params) {
        checkHelper.checkParams(params , "node_name" , 3L);
        // The request is handled locally only when node_name equals this node's name exactly. Any
        // other name goes over HTTP.
        if (Objects.equals(params.getString("node_name") , serverMonitorHelper.getLocalNode().getNodeName())) {
            // A missing dir becomes an empty string, so NodeUtils always gets a non-null
            // directory.
            String dir = params.exists("dir") ? params.getString("dir") : "";
            return NodeUtils.getLogList(dir);
        }

        // A null result means no monitored node has that name, so the request fails here instead
        // of building a URL.
        ServerDescDto nodeDto = getNode(params.getString("node_name"));
        if (nodeDto == null) {
            throw new SystemException(this.messageHelper.getAsFormat("common.app.node.undefined" , new Object[]{params.getString("node_name")}));
        }

        String url = getUrlPrefix(nodeDto) + "/system/internalGetLogList";
        // The params are forwarded as they are, so the remote node gets the same node_name and
        // takes its own local branch.
        DataRow dataRow = restTemplateHelper.executeParams(url , params);
        // The remote side returns the listing as JSON text under log_list, which is turned back
        // into a collection here.
        String logList = dataRow.getString("log_list");
        return CoreUtils.jsonToObject(logList , Collection.class);
    }

    /**
     * 获取日志信息
     * @param params 请求参数
     *  <ul>
     *  <li>[string] node_name 节点名称</li>
     *  <li>[string] file_name 文件名</li>
     *  <li>[long] offset 偏移</li>
     * </ul>
     * @return 日志数据
     * @throws SystemException
     */
    @Override
    public byte[] getLogData(DataRow params) throws SystemException {
        checkHelper.checkParams(params , "node_name" , 3L);
        checkHelper.checkParams(params , "file_name" , 3L);
        // The offset check uses a different code (5L) from the string fields (3L).
        checkHelper.checkParams(params , "offset" , 5L);

        if (Objects.equals(params.getString("node_name") , serverMonitorHelper.getLocalNode().getNodeName())) {
            try {
                return NodeUtils.getLogData(params);
            } catch (IOException e) {
                // IOException from reading the local file is wrapped, so callers only need to
                // handle SystemException.
                throw new SystemException(e.getMessage() , e);
            }
        }

        ServerDescDto nodeDto = getNode(params.getString("node_name"));
        if (nodeDto == null) {
            throw new SystemException(this.messageHelper.getAsFormat("common.app.node.undefined" , new Object[]{params.getString("node_name")}));
        }

        String url = getUrlPrefix(nodeDto) + "/system/internalGetLogData";

        DataRow dataRow = restTemplateHelper.executeParams(url , new Params(params));
        // The remote node puts the raw file bytes under log_data.
        return dataRow.getBytes("log_data");
    }

    /**
     * 获取节点信息
     * @param params 请求参数
     * <ul>
     *     <li>[string]node_name 节点名</li>
     * </ul>
     * @return 节点信息
     */
    @Override
    public DataRow getNodeInfo(DataRow params) {
        checkHelper.checkParams(params , "node_name" , 3L);

        // There is no local branch here: node info is always fetched over HTTP, even for this
        // node, as long as it is in the monitored list.
        ServerDescDto nodeDto = getNode(params.getString("node_name"));
        if (nodeDto == null) {
            throw new SystemException(this.messageHelper.getAsFormat("common.app.node.undefined" , new Object[]{params.getString("node_name")}));
        }

        String url = getUrlPrefix(nodeDto) + "/system/internalGetNodeInfo";

        DataRow dataRow = restTemplateHelper.executeParams(url , new Params(params));
        return dataRow;
    }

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
    @Override
    public DataRow getAuthData(DataRow params) {
        checkHelper.checkParams(params , "node_name" , 3L);

        ServerDescDto nodeDto = getNode(params.getString("node_name"));
        if (nodeDto == null) {
            throw new SystemException(this.messageHelper.getAsFormat("common.app.node.undefined" , new Object[]{params.getString("node_name")}));
        }

        String url = getUrlPrefix(nodeDto) + "/system/internalGetAuthData";

        // Like getNodeInfo, this always calls the remote endpoint and returns its response row
        // unchanged.
        DataRow dataRow = restTemplateHelper.executeParams(url , new Params(params));
        return dataRow;
    }

    /**
     * 获取集群中指定名称的节点
     * @param nodeName 节点名称
     * @return 节点
     */
    private ServerDescDto getNode(String nodeName) {
        ServerDescDto result = null;
        Collection<ServerDescDto> nodeList = this.serverMonitorHelper.getServerNodes();
        // The first node with a matching name wins, so with duplicate names the earlier one in the
        // list is used.
        for(ServerDescDto descDto : nodeList) {
            if (nodeName.equals(descDto.getNodeName())) {
                result = descDto;
                break;
            }
        }
        // Returns null when nothing matches, and callers turn that into a SystemException.
        return result;
    }

    /**
     * 节点URL前缀
     * @param nodeDto 节点对象
     * @return URL
     */
    private String getUrlPrefix(ServerDescDto nodeDto) {
        return nodeDto.getProtocol() + "://" + nodeDto.getIp() + ":" + nodeDto.getPort() + this.configHelper.getServletContextPath();
    }


}
