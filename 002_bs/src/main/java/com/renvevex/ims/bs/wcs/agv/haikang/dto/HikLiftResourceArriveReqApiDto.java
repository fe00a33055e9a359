/*
 * Request body reporting that a lift resource positioning point has been reached, holding the lift
 * ID, the current instant location code and the task detail number. Null fields are dropped from
 * the JSON because of NON_NULL, and toString prints every field reflectively, one per line.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 到达资源定位点接口请求参数对象数据传输对象
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HikLiftResourceArriveReqApiDto extends HikCommonReqApiDto {

    /**
     * Taken from the hash of the qualified class name, so renaming or moving the class changes the
     * serialization version.
     */
    private static final long serialVersionUID = HikLiftResourceArriveReqApiDto.class.getName().hashCode();

    //电梯ID
    @JsonProperty("liftId")
    private String liftId;
    //当前即时位置编码
    @JsonProperty("instantLocation")
    private String instantLocation;
    //任务明细编号
    @JsonProperty("taskDetailKey")
    private String taskDetailKey;

    public String getLiftId() {
        return liftId;
    }

    public void setLiftId(String liftId) {
        this.liftId = liftId;
    }

    public String getInstantLocation() {
        return instantLocation;
    }

    public void setInstantLocation(String instantLocation) {
        this.instantLocation = instantLocation;
    }

    public String getTaskDetailKey() {
        return taskDetailKey;
    }

    public void setTaskDetailKey(String taskDetailKey) {
        this.taskDetailKey = taskDetailKey;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
