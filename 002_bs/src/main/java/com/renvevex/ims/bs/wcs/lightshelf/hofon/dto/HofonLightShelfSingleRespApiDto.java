/*
 * Reply to a single-location light request, giving a result number and a description.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 好昂电子灯单个库位亮灯反馈实体
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HofonLightShelfSingleRespApiDto implements Serializable {
    
    /** serialVersionUID */
    private static final long serialVersionUID = HofonLightShelfSingleRespApiDto.class.getName()
        .hashCode();
    
    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 返回结果, 1成功 0失败 */
    @JsonProperty("Result")
    private int result;
    
    /** 返回结果描述 */
    @JsonProperty("Message")
    private String message;
    
    //***************************************************************************
    //            Properties Getters and Setters
    //***************************************************************************
    public int getResult() {
        // Result is a primitive int, so a reply without Result leaves it at 0, which cannot be
        // told apart from an explicit 0 failure.
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    /**
     * Message stays null when the reply lacks it. When the object is written out again, NON_NULL
     * omits Message while Result is always written.
     */
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    //***************************************************************************
    //            Methods
    //***************************************************************************    
    @Override
    public String toString() {
        // Prints both Result and Message, with a missing Message shown as <null>.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
