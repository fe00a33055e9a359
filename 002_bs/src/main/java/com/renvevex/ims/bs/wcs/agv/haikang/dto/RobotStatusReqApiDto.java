/*
 * Request body for a robot status query that adds only a map short name to the common request
 * fields and leaves it out of the JSON when it is null.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RobotStatusReqApiDto extends HikCommonReqApiDto {

    /**
     * Hash of the qualified class name, so it stays stable until the class is renamed or moved.
     */
    private static final long serialVersionUID = RobotStatusReqApiDto.class.getName().hashCode();

    @JsonProperty("mapShortName")
    private String mapShortName;

    public String getMapShortName() {
        return mapShortName;
    }

    public void setMapShortName(String mapShortName) {
        this.mapShortName = mapShortName;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
