/*
 * Carries one alarm text to the warehouse as a JSON object with the single key info. NON_NULL
 * drops the key when info is null, and toString prints the field through reflection for logging.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Alarm text sent to the smart warehouse.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhAlarmReqApiDto implements Serializable
{
    /**
     * Taken from the class name hash, so renaming or moving the class changes it.
     */
    private static final long serialVersionUID = ZkuSwhAlarmReqApiDto.class.getName().hashCode();


    @NotEmpty
    @JsonProperty("info")
    private String info;


    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
