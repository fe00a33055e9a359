/*
 * Request body that answers an empty-box pass request for one subtask, carrying the subtask number
 * and an action string. Both fields are marked @NotEmpty and both are set by the two-argument
 * constructor; any left null are omitted from the JSON.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 空框(料箱)申请放行
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BoxApplyPassReqApiDto extends HikCommonReqApiDto {

	private static final long serialVersionUID = GenPreScheduleTaskReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "subTaskNum")
	private String		subTaskNum;			// 子任务号

	/**
	 * Sent as text, so the values are the strings "1" and "-1", not integers.
	 */
	@NotEmpty
	@JsonProperty(value = "action")
	private String		action;				// 1(允许放出)或-1(拒绝回库)

	public BoxApplyPassReqApiDto() {
		super();
	}

	public BoxApplyPassReqApiDto(String subTaskNum, String action) {
		super();
		this.subTaskNum = subTaskNum;
		this.action = action;
	}

	public String getSubTaskNum() {
		return subTaskNum;
	}

	public void setSubTaskNum(String subTaskNum) {
		this.subTaskNum = subTaskNum;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
