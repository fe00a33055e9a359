/*
 * Holds a mutable description of one client: its identity, network endpoint, versions, time zone,
 * OS memory figures, thread count and the devices it collects. Only clientName and lastUpTime are
 * fixed at construction, and lastUpTime is the creation moment of this object. The constructor
 * presets protocol, userCode and commandPostMode; all other strings stay null and numbers stay
 * zero until their setters run. The device collection has no setter and is changed through the
 * live reference that getCollectDevs returns. toString prints every field by reflection.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.iot.util.HeartBeatDevDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ClientDescDto {
    private final String clientName;
    private String clientDesc;
    /**
     * Milliseconds since the epoch when this object was built; a newer time needs a new instance.
     */
    private final long lastUpTime;
    private String protocol;
    private String userCode;
    private String ip;
    /**
     * Zero until set; the setter takes any int without range checks.
     */
    private int port;
    private String clientType;
    private String timeZone;
    private Date startupDate;
    private String collectCode;
    private int commandPostMode;
    private String platformVersion;
    private String projectVersion;
    /**
     * Set by callers and independent of lastUpTime; nothing here relates the two.
     */
    private long uptime;
    private long osTotalMemory;
    private long osUsedMemory;
    /**
     * Stored exactly as set; this class never derives it from osTotalMemory and osUsedMemory.
     */
    private long osMemoryUsedRate;
    private int vmThreadNum;
    /**
     * Starts empty with capacity 16 and stays the same collection object for the instance's life.
     */
    private final Collection<HeartBeatDevDto> collectDevs=new ArrayList<>(16);
    /**
     * Defaults: protocol "http", userCode "", commandPostMode 1.
     */
    public ClientDescDto(final String clientName){
        this.clientName=clientName;
        this.lastUpTime=System.currentTimeMillis();
        this.protocol="http";
        this.userCode="";
        this.commandPostMode=1;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientDesc() {
        return clientDesc;
    }

    public void setClientDesc(final String clientDesc) {
        this.clientDesc = clientDesc;
    }

    public long getLastUpTime() {
        return lastUpTime;
    }

    public String getProtocol() {
        // Setting null or "" still makes this return "http", while the field keeps the raw value
        // that toString shows.
        return StringUtils.isNotEmpty(this.protocol)?this.protocol:"http";
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(final String userCode) {
        this.userCode = userCode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(final String clientType) {
        this.clientType = clientType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(final long uptime) {
        this.uptime = uptime;
    }

    public Date getStartupDate() {
        return startupDate;
    }

    public void setStartupDate(final Date startupDate) {
        this.startupDate = startupDate;
    }

    public String getCollectCode() {
        return collectCode;
    }

    public void setCollectCode(final String collectCode) {
        this.collectCode = collectCode;
    }

    public int getCommandPostMode() {
        return commandPostMode;
    }

    public void setCommandPostMode(final int commandPostMode) {
        this.commandPostMode = commandPostMode;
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

    public long getOsTotalMemory() {
        return osTotalMemory;
    }

    public void setOsTotalMemory(final long osTotalMemory) {
        this.osTotalMemory = osTotalMemory;
    }

    public long getOsUsedMemory() {
        return osUsedMemory;
    }

    public void setOsUsedMemory(final long osUsedMemory) {
        this.osUsedMemory = osUsedMemory;
    }

    public long getOsMemoryUsedRate() {
        return osMemoryUsedRate;
    }

    public void setOsMemoryUsedRate(final long osMemoryUsedRate) {
        this.osMemoryUsedRate = osMemoryUsedRate;
    }

    public int getVmThreadNum() {
        return vmThreadNum;
    }

    public void setVmThreadNum(final int vmThreadNum) {
        this.vmThreadNum = vmThreadNum;
    }

    public Collection<HeartBeatDevDto> getCollectDevs(){
        // Returns the internal collection itself, not a copy, so callers add and remove devices
        // through it.
        return collectDevs;
    }

    @Override
    public String toString() {
        // Lists every field, including clientName and each device's own toString, one field per
        // line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
