/*
 * Extends the base request with the reel_id and position_info of a single reel, so the JSON
 * carries shelf_id, op_name and both reel fields, with null ones omitted.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-入库回调请求
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiPutInCallbackReqApiDto extends RuiweiBaseReqApiDto implements Serializable {

    /**
     * Hash of this class's own name, so it differs from the base class's value and changes if this
     * class is renamed.
     */
    private static final long serialVersionUID = RuiweiPutInCallbackReqApiDto.class.getName().hashCode();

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
        // Output includes the inherited shelfId and opName as well as the two reel fields.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
