/*
 * Describes one stop in a create-task request: its floor, station name and business type, written
 * by Jackson under fixed property names with null fields left out.
 */
package com.renvevex.ims.bs.wcs.agv.lingdong.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 灵动AGV创建任务明细
 * @Title TransCreateDetail
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransCreateDetail
{

    /**
     * Integer rather than int, so a detail built without a floor omits the key instead of sending
     * 0.
     */
    @JsonProperty(value = "floor")
    private Integer floor;

    @JsonProperty(value = "stationName")
    private String stationName;

    @JsonProperty(value = "bizType")
    private String bizType;

    /** 楼层， 楼层(java.lang.Integer) */
    public Integer getFloor()
    {
        return floor;
    }

    /** 楼层， 楼层(java.lang.Integer) */
    public void setFloor(Integer floor)
    {
        this.floor = floor;
    }

    /** 站点编号， 站点编号(java.lang.String) */
    public String getStationName()
    {
        return stationName;
    }

    /** 站点编号， 站点编号(java.lang.String) */
    public void setStationName(String stationName)
    {
        this.stationName = stationName;
    }

    /** 站点业务类型， 站点业务类型(java.lang.String) */
    public String getBizType()
    {
        return bizType;
    }

    /** 站点业务类型， 站点业务类型(java.lang.String) */
    public void setBizType(String bizType)
    {
        this.bizType = bizType;
    }

}
