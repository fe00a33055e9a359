/*
 * Builds the body of a create-task request: top-level settings such as lift code, rack type,
 * priority and callback URL, plus a list of TransCreateDetail entries that Jackson writes as a
 * JSON array in list order. Any field left null, including the list itself, is omitted from the
 * output.
 */
package com.renvevex.ims.bs.wcs.agv.lingdong.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 灵动AGV创建任务请求参数
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransCreateReqApiDto implements Serializable
{

    /**
     * Class-name hash used as the serialization version; moving or renaming the class changes it.
     */
    private static final long serialVersionUID = TransCreateReqApiDto.class.getName().hashCode();

    @JsonProperty(value = "liftCode")
    private String liftCode;

    @JsonProperty(value = "rackType")
    private String rackType;

    /**
     * Boxed so that no priority key is sent unless one has been set.
     */
    @JsonProperty(value = "priority")
    private Integer priority;

    /**
     * Declared as Object, so Jackson serializes whatever value is stored here, such as a map, a
     * bean or a plain string, according to that value's own runtime type.
     */
    @JsonProperty(value = "extendedInfo")
    private Object extendedInfo;

    @JsonProperty(value = "callbackUrl")
    private String callbackUrl;

    @JsonProperty(value = "detailList")
    private List<TransCreateDetail> detailList;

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

    /** 货架类型(java.lang.String) */
    public String getRackType()
    {
        return rackType;
    }

    /** 货架类型(java.lang.String) */
    public void setRackType(String rackType)
    {
        this.rackType = rackType;
    }

    /** 优先级(java.lang.Integer) */
    public Integer getPriority()
    {
        return priority;
    }

    /** 优先级(java.lang.Integer) */
    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    /** 外部扩展信息(java.lang.Object) */
    public Object getExtendedInfo()
    {
        return extendedInfo;
    }

    /** 外部扩展信息(java.lang.Object) */
    public void setExtendedInfo(Object extendedInfo)
    {
        this.extendedInfo = extendedInfo;
    }

    /** 自定义回调url(java.lang.String) */
    public String getCallbackUrl()
    {
        return callbackUrl;
    }

    /** 自定义回调url(java.lang.String) */
    public void setCallbackUrl(String callbackUrl)
    {
        this.callbackUrl = callbackUrl;
    }

    /** 任务详情(java.util.List) */
    public List<TransCreateDetail> getDetailList()
    {
        // Returns the stored list itself, so a caller that adds to or removes from it changes this
        // request.
        return detailList;
    }

    /** 任务详情(java.util.List) */
    public void setDetailList(List<TransCreateDetail> detailList)
    {
        this.detailList = detailList;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
