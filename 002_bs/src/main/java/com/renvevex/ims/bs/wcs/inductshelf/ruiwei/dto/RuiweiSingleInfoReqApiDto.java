/*
 * Describes one reel as a request entry, with its reel id, shelf id and position. The values are
 * sent under the snake_case names reel_id, shelf_id and position_info.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-单条料卷请求（料卷、货架和位置信息）
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiSingleInfoReqApiDto implements Serializable {

    private static final long serialVersionUID = RuiweiSingleInfoReqApiDto.class.getName().hashCode();

    /**
     * 料卷编号
     */
    @JsonProperty("reel_id")
    private String reelId;

    /**
     * 货架号
     */
    @JsonProperty("shelf_id")
    private String shelfId;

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

    /**
     * Here shelf_id belongs to each entry, whereas RuiweiPutInReqApiDto passes its shelf id to a
     * base constructor instead.
     */
    public String getShelfId() {
        return shelfId;
    }

    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    public String getPositionInfo() {
        return positionInfo;
    }

    /**
     * The position is a free-form string. Nothing here checks its format, so whatever the caller
     * sets is sent unchanged.
     */
    public void setPositionInfo(String positionInfo) {
        this.positionInfo = positionInfo;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
