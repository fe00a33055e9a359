/*
 * Holds the JSON body posted to the light device: one "Details" array with one entry per storage
 * location to light. Jackson maps the field through @JsonProperty and leaves it out when it is
 * null. The serial version id is taken from the hash of the class name.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 好昂电子灯请求实体
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HofonLightShelfDetailReqApiDto implements Serializable {
    
    /** serialVersionUID */
    private static final long serialVersionUID = HofonLightShelfDetailReqApiDto.class.getName()
        .hashCode();
    
    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 亮灯数据 */
    @JsonProperty("Details")
    private List<HofonLightShelfSingleReqApiDto> details;
    
    //***************************************************************************
    //            Properties Getters and Setters
    //***************************************************************************
    public List<HofonLightShelfSingleReqApiDto> getDetails() {
        // Returns the stored list itself, so changes made by the caller show up in this request.
        return details;
    }
    
    public void setDetails(List<HofonLightShelfSingleReqApiDto> details) {
        // Keeps the caller's list reference; castParamsToApiDto always passes a freshly built list
        // with at least one entry.
        this.details = details;
    }
    
    //***************************************************************************
    //            Methods
    //***************************************************************************    
    @Override
    public String toString() {
        // Reflection lists every field, including each nested detail, on separate lines, which is
        // useful when logging a whole request.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
