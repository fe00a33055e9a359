/*
 * Request body asking the lift to carry out a move, with the same four fields as
 * HikLiftApplyResourceReqApiDto: lift id, source floor, destination floor and subtask key. No
 * constructor or validation annotation is declared, so the object starts empty and is filled
 * through setters. Null fields are omitted from the JSON.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 升降机执行任务请求
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikLiftExcuteTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = HikLiftExcuteTaskReqApiDto.class.getName().hashCode();

	@JsonProperty(value = "liftId")
	private String		liftId;					// 升降机id

	@JsonProperty(value = "srcFloor")
	private String		srcFloor;				// 起始楼层

	@JsonProperty(value = "destFloor")
	private String		destFloor;				// 目标楼层

	/**
	 * Same JSON key name as in the apply and finish lift requests.
	 */
	@JsonProperty(value = "taskDetailKey")
	private String		taskDetailKey;			// 申请升降任务子任务号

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
