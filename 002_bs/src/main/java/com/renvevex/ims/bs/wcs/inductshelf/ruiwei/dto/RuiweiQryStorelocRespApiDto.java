/*
 * Reply to the real-time stock query, holding the inherited status and msg plus data, one
 * RuiweiSingleInfoApiDto per reel on the shelf with its position.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-查询实时库存响应
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiQryStorelocRespApiDto extends RuiweiCommonRespApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiQryStorelocRespApiDto.class.getName().hashCode();

    /**
     * 在架料卷和位置信息
     */
    @JsonProperty("data")
    private List<RuiweiSingleInfoApiDto> data;

    /**
     * The list is null when the reply has no data property and empty when the reply sends [].
     * Callers need to handle both cases.
     */
    public List<RuiweiSingleInfoApiDto> getData() {
        return data;
    }

    public void setData(List<RuiweiSingleInfoApiDto> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
