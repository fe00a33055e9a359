/*
 * Holds the parts decoded from one generated ID: the moment it was made, the datacenter and worker
 * that made it, and its sequence within that second. UuidHelperImpl.parse fills it through the
 * setters.
 */
package com.renvevex.ims.fa.core.uuid.util;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 使用算法生成的 ID 对应的元数据
 */
public class UuidDto {
    /**
     * 生成此 ID 时的时间戳
     */
    private Date timestamp;
    /**
     * 生成 ID 的数据中心ID
     */
    private long datacenterId = 0L;
    /**
     * 生成 ID 的节点机器ID
     */
    private long workId = 0L;
    /**
     * 同一秒中内，同一机器生成的序号
     */
    private long sequence = 0L;

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(final long datacenterId) {
        this.datacenterId = datacenterId;
    }

    public long getWorkId() {
        return workId;
    }

    public void setWorkId(final long workId) {
        this.workId = workId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    /**
     * Null until setTimestamp is called, whereas the numeric fields default to 0.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Reflection renders all four fields in short-prefix style.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
