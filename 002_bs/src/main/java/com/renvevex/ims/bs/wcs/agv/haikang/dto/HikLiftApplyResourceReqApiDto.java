/*
 * Request body reporting that equipment has reached a floor or point and is ready for the lift
 * robot; it carries the lift id, the source and destination floors, and the subtask key. There is
 * only the implicit no-argument constructor and no @NotEmpty field. Every value is therefore set
 * through setters, and any left null is dropped from the JSON.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 上报设备到达某层(某点)准备好操作，等待升降机器人进行自动操作
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikLiftApplyResourceReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = HikLiftApplyResourceReqApiDto.class.getName().hashCode();

	@JsonProperty(value = "liftId")
	private String		liftId;					// 升降机id

	@JsonProperty(value = "srcFloor")
	private String		srcFloor;				// 起始楼层

	/**
	 * Floors are strings, so floor numbers are passed as text.
	 */
	@JsonProperty(value = "destFloor")
	private String		destFloor;				// 目标楼层

	@JsonProperty(value = "taskDetailKey")
	private String		taskDetailKey;			// 申请升降机子任务rdsTaskId

	public String getLiftId() {
		return liftId;
	}

	public void setLiftId(String liftId) {
		this.liftId = liftId;
	}

	public String getSrcFloor() {
		return srcFloor;
	}

	public void setSrcFloor(String srcFloor) {
		this.srcFloor = srcFloor;
	}

	public String getDestFloor() {
		return destFloor;
	}

	public void setDestFloor(String destFloor) {
		this.destFloor = destFloor;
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
