/*
 * Holds shelf_id and op_name, the fields that the shelf request bodies extending this class share;
 * they map to snake_case JSON names, and null fields are omitted when serialized.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-请求基础类
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiBaseReqApiDto implements Serializable {

    /**
     * Derived from the hash of the class name, so it stays the same until the class is renamed or
     * moved to another package.
     */
    private static final long serialVersionUID = RuiweiBaseReqApiDto.class.getName().hashCode();

    /**
     * 货架号
     */
    @JsonProperty("shelf_id")
    private String shelfId;

    /**
     * 操作者
     */
    @JsonProperty("op_name")
    private String opName;

    @SuppressWarnings("unused")
    public RuiweiBaseReqApiDto() {
    }

    /**
     * Fills both shared fields at once; the two-argument constructors of the take-out and
     * cancel-takeout requests pass straight through to it.
     */
    @SuppressWarnings("unused")
    public RuiweiBaseReqApiDto(String shelfId, String opName) {
        this.shelfId = shelfId;
        this.opName = opName;
    }

    public String getShelfId() {
        return shelfId;
    }

    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    @Override
    public String toString() {
        // Prints each instance field on its own line; the static serialVersionUID is left out by
        // the reflection builder.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
