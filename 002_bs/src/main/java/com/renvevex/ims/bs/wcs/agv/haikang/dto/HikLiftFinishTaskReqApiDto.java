/*
 * Request body that reports the lift's current floor to the lift robot, identified by lift id and
 * subtask key. Unlike the apply and execute requests, it carries a single instantLocation instead
 * of source and destination floors. Every field is optional and set by setter, and null ones are
 * not serialized.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 更新并告知升降机器人当前位置
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikLiftFinishTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = HikLiftFinishTaskReqApiDto.class.getName().hashCode();

	@JsonProperty(value = "liftId")
	private String		liftId;						// 升降机id

	/**
	 * Held as text, like the floor fields of the other lift requests.
	 */
	@JsonProperty(value = "instantLocation")
	private String		instantLocation;			// 当前所在楼层

	@JsonProperty(value = "taskDetailKey")
	private String		taskDetailKey;				// 申请升降机子任务rdsTaskId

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
