/*
 * Holds the body sent to move a transport task on to its next step: the task number plus an
 * optional lift code and floor, serialized by Jackson with null fields omitted.
 */
package com.renvevex.ims.bs.wcs.agv.lingdong.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 灵动AGV完成任务，确认移动下一步任务请求参数
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransConfirmReqApiDto implements Serializable
{

    /**
     * Same derivation as the other request classes: a hash of the class name, stable until the
     * class is renamed or moved.
     */
    private static final long serialVersionUID = TransConfirmReqApiDto.class.getName().hashCode();

    @JsonProperty(value = "transportNo")
    private String transportNo;

    @JsonProperty(value = "liftCode")
    private String liftCode;

    /**
     * Kept as Integer rather than int so an unset floor stays null and is dropped from the JSON
     * instead of being sent as 0.
     */
    @JsonProperty(value = "floor")
    private Integer floor;

    /** 传输任务编号， 传输任务编号(java.lang.String) */
    public String getTransportNo()
    {
        return transportNo;
    }

    /** 传输任务编号， 传输任务编号(java.lang.String) */
    public void setTransportNo(String transportNo)
    {
        this.transportNo = transportNo;
    }

    /** 电梯编码(java.lang.String) */
    public String getLiftCode()
    {
        return liftCode;
    }

    /** 电梯编码(java.lang.String) */
    public void setLiftCode(String liftCode)
    {
        this.liftCode = liftCode;
    }

    /** 楼层编码， 楼层编码(java.lang.Integer) */
    public Integer getFloor()
    {
        return floor;
    }

    /** 楼层编码， 楼层编码(java.lang.Integer) */
    public void setFloor(Integer floor)
    {
        this.floor = floor;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
