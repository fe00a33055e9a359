/*
 * Carries the request body for cancelling a transport task on the AGV scheduler: callers fill the
 * five string fields through the setters, and Jackson writes them under the names fixed by
 * @JsonProperty, leaving out any field that is still null.
 */
package com.renvevex.ims.bs.wcs.agv.lingdong.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 灵动AGV取消任务请求参数
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransAbortReqApiDto implements Serializable
{

    /**
     * Derived from the hash of the fully qualified class name, so it stays the same from build to
     * build but changes if the class is renamed or moved to another package, which makes instances
     * serialized before that change unreadable.
     */
    private static final long serialVersionUID = TransAbortReqApiDto.class.getName().hashCode();

    /**
     * The JSON name is pinned on the field, so renaming the Java field or its accessors does not
     * change the key sent over the wire.
     */
    @JsonProperty(value = "customerCode")
    private String customerCode;

    @JsonProperty(value = "workSpaceCode")
    private String workSpaceCode;

    @JsonProperty(value = "transportNo")
    private String transportNo;

    @JsonProperty(value = "operationUserName")
    private String operationUserName;

    @JsonProperty(value = "operationUserId")
    private String operationUserId;

    /** 客户编码， 在上位系统对应客户编码(java.lang.String) */
    public String getCustomerCode()
    {
        return customerCode;
    }

    /** 客户编码， 在上位系统对应客户编码(java.lang.String) */
    public void setCustomerCode(String customerCode)
    {
        this.customerCode = customerCode;
    }

    /** 工作空间编码， 工作区域编码(java.lang.String) */
    public String getWorkSpaceCode()
    {
        return workSpaceCode;
    }

    /** 工作空间编码， 工作区域编码(java.lang.String) */
    public void setWorkSpaceCode(String workSpaceCode)
    {
        this.workSpaceCode = workSpaceCode;
    }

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

    /** 操作员用户名， (java.lang.String) */
    public String getOperationUserName()
    {
        return operationUserName;
    }

    /** 操作员用户名， (java.lang.String) */
    public void setOperationUserName(String operationUserName)
    {
        this.operationUserName = operationUserName;
    }

    /** 操作员ID， (java.lang.String) */
    public String getOperationUserId()
    {
        return operationUserId;
    }

    /** 操作员ID， (java.lang.String) */
    public void setOperationUserId(String operationUserId)
    {
        this.operationUserId = operationUserId;
    }

    @Override
    public String toString()
    {
        // Built by reflection over every field, so fields added later appear without editing this
        // method; the multi-line style puts each field on its own line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
