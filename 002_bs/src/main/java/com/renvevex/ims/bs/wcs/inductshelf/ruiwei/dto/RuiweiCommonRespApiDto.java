/*
 * Base reply of the inductive shelf service, holding status and msg. RuiweiIllegalInfoRespApiDto
 * and RuiweiQryStorelocRespApiDto add a data list on top of it. Because the subclasses inherit
 * these two fields, one status check written against this type works for every reply type.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-通用响应
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiCommonRespApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiCommonRespApiDto.class.getName().hashCode();

    /**
     * 状态: 0成功, 其它见RuiweiApiConstants.RespResult. Boxed, so a reply without status stays null.
     */
    @JsonProperty("status")
    private Integer status;

    /**
     * 提示信息
     */
    @JsonProperty("msg")
    private String msg;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // A null status prints as <null>, which tells a reply with no status apart from one that
        // sent 0.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
