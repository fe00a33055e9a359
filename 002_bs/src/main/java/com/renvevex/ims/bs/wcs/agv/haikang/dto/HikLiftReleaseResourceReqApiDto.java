/*
 * Request body for releasing a lift resource. It carries the lift ID and the task detail number on
 * top of the common request fields, and because of the NON_NULL setting any field left null is
 * left out of the serialized JSON.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 释放电梯资源接口请求参数对象数据传输对象
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HikLiftReleaseResourceReqApiDto extends HikCommonReqApiDto {

    /**
     * Computed from the hash of the fully qualified class name, so it stays the same across builds
     * but changes if the class is renamed or moved to another package.
     */
    private static final long serialVersionUID = HikLiftReleaseResourceReqApiDto.class.getName().hashCode();

    //电梯ID
    @JsonProperty("liftId")
    private String liftId;
    
    //任务明细编号
    @JsonProperty("taskDetailKey")
    private String taskDetailKey;

    public String getLiftId() {
        return liftId;
    }

    public void setLiftId(String liftId) {
        this.liftId = liftId;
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
