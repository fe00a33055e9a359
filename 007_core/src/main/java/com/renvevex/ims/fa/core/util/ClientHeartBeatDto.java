/*
 * Extends the base heartbeat with a collect code, the status of each collected device and a
 * free-form map of further data.
 */
package com.renvevex.ims.fa.core.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.iot.util.HeartBeatDevDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientHeartBeatDto extends BaseHeartBeatDto {

    /**
     * 采集编号
     */
    private String collectCode;
    /**
     * 采集器采集设备的运行状态。
     */
    @JsonProperty
    private Collection<HeartBeatDevDto> collectDevs = new ArrayList<>(16);

    @JsonProperty
    private Map<String, Object> otherData = new HashMap<>(16);

    public String getCollectCode() {
        return collectCode;
    }

    public void setCollectCode(String collectCode) {
        this.collectCode = collectCode;
    }

    /**
     * Returns the live list itself, so callers fill it in place; there is no setter.
     */
    @JsonIgnore
    public Collection<HeartBeatDevDto> getCollectDevs() {
        return collectDevs;
    }

    /**
     * Like getCollectDevs, this hands out the live map.
     */
    @JsonIgnore
    public Map<String, Object> getOtherData() {
        return otherData;
    }

}
