/*
 * Carries only a reel_id and, unlike the put-in callback body, does not extend the base request,
 * so it has no shelf_id or op_name.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-出库回调请求
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiTakeOutCallbackReqApiDto implements Serializable {

    /**
     * Hash of this class's name, stable until the class is renamed or moved.
     */
    private static final long serialVersionUID = RuiweiTakeOutCallbackReqApiDto.class.getName().hashCode();

    /**
     * 料卷编号
     */
    @JsonProperty("reel_id")
    private String reelId;

    public String getReelId() {
        return reelId;
    }

    public void setReelId(String reelId) {
        this.reelId = reelId;
    }

    @Override
    public String toString() {
        // Prints the single reelId field by reflection in multi-line style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
