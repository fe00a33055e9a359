/*
 * Describes one server node for monitoring: name, description, protocol, address, port, type, time
 * zone, versions, startup date and uptime. The name is fixed at construction, and lastUpTime is
 * read from the clock when the object is created, so running seconds can be derived as (now −
 * lastUpTime) / 1000. The separate uptime field only holds what a caller sets. clone gives a
 * shallow field copy, which ServerMonitorHelper uses when it hands out node lists.
 */
package com.renvevex.ims.fa.web.util;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 服务监控用服务
 */
public class ServerDescDto implements Cloneable{
    /**
     * Fallback that getProtocol returns whenever the stored protocol is null or empty.
     */
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    /**
     * ServerMonitorHelper uses this as the key of its node map, so it cannot change once the node
     * is stored.
     */
    private final String nodeName;


    private String nodeDesc;

    private String appClassName;

    /**
     * 创建时间,用于计算运行时长
     */
    private final long lastUpTime = System.currentTimeMillis();
    /**
     * 访问协议,http,https
     */
    private String protocol = HTTP_PROTOCOL;
    /**
     * 服务节点ip
     */
    private String ip;
    /**
     * 端口号
     */
    private int port;

    private String nodeType;
    private String timeZone;

    /**
     * 记录启动时间
     */
    private Date startupDate = new Date();

    private String platformVersion;
    private String projectVersion;
    /**
     * 运行时长,单位秒
     */
    private long uptime;

    /**
     * A null name is accepted here, and getNodeName turns it into an empty string, so all such
     * nodes share one map key.
     */
    public ServerDescDto(final String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName ==null?"":nodeName;
    }

    public String getNodeDesc() {
        return nodeDesc;
    }

    public void setNodeDesc(final String nodeDesc) {
        this.nodeDesc = nodeDesc;
    }

    public String getAppClassName() {
        return appClassName;
    }

    public void setAppClassName(final String appClassName) {
        this.appClassName = appClassName;
    }

    public long getLastUpTime() {
        return lastUpTime;
    }


    public String getProtocol() {
        // For example, after setProtocol("") this still returns "http"; a set value such as
        // "https" is returned as is.
        return StringUtils.isNotEmpty(protocol)?protocol:HTTP_PROTOCOL;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }


    /**
     * Seconds as set by a caller; getServerTable reads this value only in clustered mode and
     * otherwise derives uptime from lastUpTime.
     */
    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public Date getStartupDate() {
        return startupDate;
    }

    public void setStartupDate(final Date startupDate) {
        this.startupDate = startupDate;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(final String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public void setProjectVersion(final String projectVersion) {
        this.projectVersion = projectVersion;
    }

    @Override
    public ServerDescDto clone() throws CloneNotSupportedException {
        // Object.clone copies each field, so the copy and the original share the same startupDate
        // Date instance.
        ServerDescDto descDto = (ServerDescDto)super.clone();
        return descDto;
    }

    @Override
    public String toString() {
        // Reflection prints every field on separate lines, including lastUpTime and the
        // constants-backed protocol value.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
