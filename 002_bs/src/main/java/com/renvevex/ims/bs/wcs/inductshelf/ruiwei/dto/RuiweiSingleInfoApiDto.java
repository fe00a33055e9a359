/*
 * Pairs one reel_id with its position_info; warehouse_stock returns a list of these, and null
 * fields are left out of the JSON.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-单条数据（料卷和位置信息）
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiSingleInfoApiDto implements Serializable {

    /**
     * Fixed by the class name's hash, so it changes only if the class is renamed or moved.
     */
    private static final long serialVersionUID = RuiweiSingleInfoApiDto.class.getName().hashCode();

    /**
     * 料卷编号
     */
    @JsonProperty("reel_id")
    private String reelId;

    /**
     * 料卷所在位置
     */
    @JsonProperty("position_info")
    private String positionInfo;

    public String getReelId() {
        return reelId;
    }

    public void setReelId(String reelId) {
        this.reelId = reelId;
    }

    public String getPositionInfo() {
        return positionInfo;
    }

    public void setPositionInfo(String positionInfo) {
        this.positionInfo = positionInfo;
    }

    @Override
    public String toString() {
        // Prints reelId and positionInfo one per line by reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
