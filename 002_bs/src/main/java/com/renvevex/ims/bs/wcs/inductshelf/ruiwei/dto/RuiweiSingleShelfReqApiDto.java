/*
 * Request body that names a single shelf by shelf_id and carries nothing else.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-单货架请求（仅货架号）
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiSingleShelfReqApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiSingleShelfReqApiDto.class.getName().hashCode();

    /**
     * 货架号
     */
    @JsonProperty("shelf_id")
    private String shelfId;

    /**
     * The empty constructor leaves shelfId null, so unless it is set afterwards NON_NULL
     * serializes the object as {}.
     */
    @SuppressWarnings("unused")
    public RuiweiSingleShelfReqApiDto() {
    }

    /**
     * Stores the id as given, without checks, so one call builds a complete body. For example, an
     * id of "S01" is sent as {"shelf_id":"S01"}.
     */
    public RuiweiSingleShelfReqApiDto(String shelfId) {
        this.shelfId = shelfId;
    }

    public String getShelfId() {
        return shelfId;
    }

    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
