/*
 * Request body that books the next task for a workstation position. The position code, booked task
 * type and robot type are marked @NotEmpty and are exactly what the three-argument constructor
 * sets. Priority and clearPreTask are optional strings that are omitted from the JSON when left
 * null.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 生成叫料请求
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GenPreScheduleTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = GenPreScheduleTaskReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "positionCode")
	private String		positionCode;		// 工位编号

	@NotEmpty
	@JsonProperty(value = "nextTask")
	private String		nextTask;			// 预约任务类型

	@NotEmpty
	@JsonProperty(value = "agvTyp")
	private String		agvTyp;				// 机器人类型

	@JsonProperty(value = "priority")
	private String		priority;			// 优先级

	/**
	 * A string flag rather than a boolean; when null the key is absent from the request.
	 */
	@JsonProperty(value = "clearPreTask")
	private String		clearPreTask;		// 是否取消之前工位的预约记录

	public GenPreScheduleTaskReqApiDto() {
		super();
	}

	/**
	 * Leaves priority and clearPreTask null, so a request built only from this constructor sends
	 * neither key.
	 */
	public GenPreScheduleTaskReqApiDto(String positionCode, String nextTask, String agvTyp) {
		super();
		this.positionCode = positionCode;
		this.nextTask = nextTask;
		this.agvTyp = agvTyp;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getNextTask() {
		return nextTask;
	}

	public void setNextTask(String nextTask) {
		this.nextTask = nextTask;
	}

	public String getAgvTyp() {
		return agvTyp;
	}

	public void setAgvTyp(String agvTyp) {
		this.agvTyp = agvTyp;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getClearPreTask() {
		return clearPreTask;
	}

	public void setClearPreTask(String clearPreTask) {
		this.clearPreTask = clearPreTask;
	}

	@Override
	public String toString() {
		// The output also lists inherited common fields, so it shows the full request as built.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
