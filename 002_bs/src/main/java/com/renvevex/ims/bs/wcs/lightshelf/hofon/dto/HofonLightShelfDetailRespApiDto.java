/*
 * Holds the device's JSON reply: an overall "Result" code, a "Message" and an optional
 * per-location "Details" array. hofonCommonPost reads Result first and inspects Details only when
 * Result is SUCCESS. Null fields are left out when this object is written back as JSON, as the
 * mock endpoints do.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 好昂电子灯响应实体
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HofonLightShelfDetailRespApiDto implements Serializable {
    
    /** serialVersionUID */
    private static final long serialVersionUID = HofonLightShelfDetailRespApiDto.class.getName()
        .hashCode();
    
    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 返回结果 */
    @JsonProperty("Result")
    private int result;
    
    /** 返回结果描述 */
    @JsonProperty("Message")
    private String message;
    
    /** 亮灯反馈详情 */
    @JsonProperty("Details")
    private List<HofonLightShelfSingleRespApiDto> details;
    
    //***************************************************************************
    //            Properties Getters and Setters
    //***************************************************************************
    public int getResult() {
        // result is a primitive int, so a reply without "Result" reads as 0, which equals
        // RespResult.FAILED.
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    /**
     * In hofonCommonPost this text goes into bs.msg.1141 only when the overall Result is not
     * SUCCESS.
     */
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public List<HofonLightShelfSingleRespApiDto> getDetails() {
        // May be null or empty; hofonCommonPost then treats an overall SUCCESS as full success
        // without checking any location.
        return details;
    }
    
    public void setDetails(List<HofonLightShelfSingleRespApiDto> details) {
        this.details = details;
    }
    
    //***************************************************************************
    //            Methods
    //***************************************************************************    
    @Override
    public String toString() {
        // Multi-line reflection output that includes the nested detail list.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
