/*
 * Carries one node's heartbeat report: identity, endpoint protocol, address and port, client type,
 * uptime and startup time, platform and project versions, and OS memory and thread figures. It is
 * a plain bean with a getter and setter per field. Only getProtocol adds logic, and toString
 * prints every field reflectively in multi-line style.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BaseHeartBeatDto {

    /**
     * Used as the initial protocol and as the fallback getProtocol returns.
     */
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    /**
     * 标识
     */
    private String name;
    /**
     * 描述
     */
    private String desc;
    /**
     * 协议
     */
    private String protocol = HTTP_PROTOCOL;
    /**
     * 心跳机，设备用户代码
     */
    private String userCode = "";
    /**
     * IP
     */
    private String ip;
    /**
     * 监听端口
     */
    private int port;
    /**
     * 客户端类型，Client/Collect ..
     */
    private String clientType;
    /**
     * 启动了多长时间。
     */
    private long uptime;
    /**
     * 启动时间
     */
    private Date startupDate;

    /**
     * 服务器 微内核平台版本
     */
    private String platformVersion;
    /**
     * 服务器项目版本
     */
    private String projectVersion;

    /**
     * 操作系统 物理内存
     */
    private long osTotalMemory;
    /**
     * 操作系统 已用内存
     */
    private long osUsedMemory;
    /**
     * 操作系统 内存使用率
     */
    private long osMemoryUsedRate;
    /**
     * 线程数
     */
    private int vmThreadNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Falls back to http when the stored value is null or empty, so setProtocol("") still yields
     * "http"; other values, including "https", come back unchanged.
     */
    public String getProtocol() {
        return StringUtils.isNotEmpty(protocol) ? protocol : HTTP_PROTOCOL;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Starts as an empty string, not null, unless set otherwise.
     */
    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    /**
     * Returns the stored Date instance itself, so changing it changes this object.
     */
    public Date getStartupDate() {
        return startupDate;
    }

    public void setStartupDate(Date startupDate) {
        this.startupDate = startupDate;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public void setProjectVersion(String projectVersion) {
        this.projectVersion = projectVersion;
    }

    public long getOsTotalMemory() {
        return osTotalMemory;
    }

    public void setOsTotalMemory(long osTotalMemory) {
        this.osTotalMemory = osTotalMemory;
    }

    public long getOsUsedMemory() {
        return osUsedMemory;
    }

    public void setOsUsedMemory(long osUsedMemory) {
        this.osUsedMemory = osUsedMemory;
    }

    /**
     * The rate is held as a whole number, so any fraction must be dropped or scaled by whoever
     * sets it.
     */
    public long getOsMemoryUsedRate() {
        return osMemoryUsedRate;
    }

    public void setOsMemoryUsedRate(long osMemoryUsedRate) {
        this.osMemoryUsedRate = osMemoryUsedRate;
    }

    public int getVmThreadNum() {
        return vmThreadNum;
    }

    public void setVmThreadNum(int vmThreadNum) {
        this.vmThreadNum = vmThreadNum;
    }

    /**
     * reflectionToString also walks superclass fields, so a subclass such as ClientHeartBeatDto
     * prints its own fields and these; static constants like HTTP_PROTOCOL are left out.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
