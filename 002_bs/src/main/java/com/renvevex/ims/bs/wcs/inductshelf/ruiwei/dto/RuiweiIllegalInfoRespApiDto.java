/*
 * Reply to the query for illegal reels at a station, holding the inherited status and msg plus a
 * data list of RuiweiIllegalInfoDto entries.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-查询站台非法料卷响应
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiIllegalInfoRespApiDto extends RuiweiCommonRespApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiIllegalInfoRespApiDto.class.getName().hashCode();

    /**
     * 非法料卷信息
     */
    @JsonProperty("data")
    private List<RuiweiIllegalInfoDto> data;

    /**
     * Returns the list as deserialized. A reply with no data property leaves it null rather than
     * empty, so code that iterates it needs a null check.
     */
    public List<RuiweiIllegalInfoDto> getData() {
        return data;
    }

    public void setData(List<RuiweiIllegalInfoDto> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
