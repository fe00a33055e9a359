/*
 * Reads the warehouse's common reply into two strings, code and msg. Because code is kept as text
 * and never parsed to a number, success must be tested by comparing it with the string "0". Null
 * fields are left out when the object is written, and toString lists both fields for logging.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Common reply of the smart warehouse. Code "0" (ZkuSwhApiConstants.RespCode.OK) means success.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhCommonRespApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhCommonRespApiDto.class.getName().hashCode();


    @JsonProperty("code")
    private String code;

    @JsonProperty("msg")
    private String msg;


    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
