/*
 * Request entry that lights one storage location, holding a location code, a colour number and a
 * y/n flash flag. These are written under the capitalized names StorelocCode, LightColour and
 * IsFlash. The three-argument constructor fills all the fields at once. The empty constructor
 * leaves the colour at 0 and both strings null, so only LightColour is certain to appear in the
 * JSON.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 好昂电子灯单个库位亮灯请求实体
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HofonLightShelfSingleReqApiDto implements Serializable {
    
    /** serialVersionUID */
    private static final long serialVersionUID = HofonLightShelfSingleReqApiDto.class.getName()
        .hashCode();
    
    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 库位编码 */
    @JsonProperty("StorelocCode")
    private String storelocCode;
    
    /** 亮灯颜色 */
    @JsonProperty("LightColour")
    private int lightColour;
    
    /** 是否闪烁(y/n) */
    @JsonProperty("IsFlash")
    private String isFlash;
    
    //***************************************************************************
    //            Constructors
    //***************************************************************************
    public HofonLightShelfSingleReqApiDto() {
    }
    
    /**
     * No checks are made: the colour number and the flash flag are stored as given, so a flag
     * other than y or n passes through unchanged.
     */
    public HofonLightShelfSingleReqApiDto(String storelocCode, int lightColour, String isFlash) {
        this.storelocCode = storelocCode;
        this.lightColour = lightColour;
        this.isFlash = isFlash;
    }
    
    //***************************************************************************
    //            Properties Getters and Setters
    //***************************************************************************
    public String getStorelocCode() {
        return storelocCode;
    }
    
    public void setStorelocCode(String storelocCode) {
        this.storelocCode = storelocCode;
    }
    
    /**
     * lightColour is a primitive int, so NON_NULL never drops it. An instance built with the empty
     * constructor and never given a colour still sends LightColour as 0.
     */
    public int getLightColour() {
        return lightColour;
    }
    
    public void setLightColour(int lightColour) {
        this.lightColour = lightColour;
    }
    
    public String getIsFlash() {
        return isFlash;
    }
    
    /**
     * Any string is accepted, and a null value removes IsFlash from the JSON instead of sending n.
     */
    public void setIsFlash(String isFlash) {
        this.isFlash = isFlash;
    }
    
    //***************************************************************************
    //            Methods
    //***************************************************************************    
    @Override
    public String toString() {
        // Prints all three fields, including a colour of 0 when none was set and <null> for a
        // missing location code or flag.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
