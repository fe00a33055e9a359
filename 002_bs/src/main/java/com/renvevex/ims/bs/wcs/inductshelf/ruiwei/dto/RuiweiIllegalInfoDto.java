/*
 * One illegal-reel record returned in lists by material_illegal_info: reel_id, position_info and
 * reason, each under its JSON name. Only null fields are omitted, so an empty reel_id still
 * appears in the output.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-查询站台非法料卷时返回的信息
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiIllegalInfoDto implements Serializable {

    /**
     * Hash of this class's name, so the value changes if the class is renamed or moved.
     */
    private static final long serialVersionUID = RuiweiIllegalInfoDto.class.getName().hashCode();

    /**
     * 料卷编号
     */
    @JsonProperty("reel_id")
    private String reelId;

    /**
     * 非法料卷所在位置
     */
    @JsonProperty("position_info")
    private String positionInfo;

    /**
     * 非法原因
     */
    @JsonProperty("reason")
    private String reason;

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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Lists every instance field, one per line; the static serialVersionUID is skipped by the
     * reflection builder.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
