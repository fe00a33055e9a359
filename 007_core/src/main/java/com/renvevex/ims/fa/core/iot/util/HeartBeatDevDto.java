/*
 * Carries one device heartbeat as a mutable bean: organisation, device and collect-point codes, a
 * startup time, an uptime count and a driver version string, each read and written through plain
 * getters and setters.
 */
package com.renvevex.ims.fa.core.iot.util;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class HeartBeatDevDto {
    private String collectPointCode;
    private String orgCode;
    private String iotDevCode;
    private Date startupDate;
    private long uptime;
    private String driverVersion;

    public HeartBeatDevDto() {
    }

    /**
     * Fills only the organisation and device codes; the other reference fields stay null and
     * uptime stays 0 until their setters are called.
     */
    public HeartBeatDevDto(final String orgCode, final String iotDevCode) {
        this.orgCode = orgCode;
        this.iotDevCode = iotDevCode;
    }

    public String getCollectPointCode() {
        return collectPointCode;
    }

    public void setCollectPointCode(final String collectPointCode) {
        this.collectPointCode = collectPointCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(final String orgCode) {
        this.orgCode = orgCode;
    }

    public String getIotDevCode() {
        return iotDevCode;
    }

    public void setIotDevCode(final String iotDevCode) {
        this.iotDevCode = iotDevCode;
    }

    public Date getStartupDate() {
        return startupDate;
    }

    public void setStartupDate(Date startupDate) {
        this.startupDate = startupDate;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(final long uptime) {
        this.uptime = uptime;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public void setDriverVersion(final String driverVersion) {
        this.driverVersion = driverVersion;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the declared fields, one field per line, so fields
        // added later appear without changing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
