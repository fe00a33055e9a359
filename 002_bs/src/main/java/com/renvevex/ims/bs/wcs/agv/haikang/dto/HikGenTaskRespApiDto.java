/*
 * Reply to a task creation call: the inherited code, message and reqCode plus data, the task
 * number assigned by the RCS.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 生成任务响应, data为RCS任务号
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikGenTaskRespApiDto extends HikCommonRespApiDto {

	private static final long serialVersionUID = HikGenTaskRespApiDto.class.getName().hashCode();

	@JsonProperty(value = "data")
	private String		data;			// RCS任务号

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// The reflective output lists data together with code, message and reqCode from the
		// superclass.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
