/*
 * Request body that cancels the task named by taskCode, which is the only field marked @NotEmpty
 * and the only one the argument constructor sets. forceCancel, matterArea and agvCode stay null
 * unless set, and null fields are left out of the JSON. A request built from the constructor alone
 * therefore carries just taskCode plus whatever HikCommonReqApiDto contributes.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 取消任务
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CancelTaskReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = CancelTaskReqApiDto.class.getName().hashCode();

	/**
	 * Text flag, "0" for a normal cancel and "1" to force it; when left null the key is not sent
	 * at all.
	 */
	@JsonProperty(value = "forceCancel")
	private String		forceCancel;	// 是否强制取消(0不强制 1强制)

	@JsonProperty(value = "matterArea")
	private String		matterArea;		// 物料区域

	@JsonProperty(value = "agvCode")
	private String		agvCode;		// AGV(车)编号

	@NotEmpty
	@JsonProperty(value = "taskCode")
	private String		taskCode;		// 任务编号

	public CancelTaskReqApiDto() {
		super();
	}

	public CancelTaskReqApiDto(String taskCode) {
		super();
		this.taskCode = taskCode;
	}

	public String getForceCancel() {
		return forceCancel;
	}

	public void setForceCancel(String forceCancel) {
		this.forceCancel = forceCancel;
	}

	public String getMatterArea() {
		return matterArea;
	}

	public void setMatterArea(String matterArea) {
		this.matterArea = matterArea;
	}

	public String getAgvCode() {
		return agvCode;
	}

	public void setAgvCode(String agvCode) {
		this.agvCode = agvCode;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
