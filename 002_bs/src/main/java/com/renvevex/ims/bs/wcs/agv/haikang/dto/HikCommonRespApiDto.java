/*
 * Maps the common RCS reply body of code, message and reqCode, and HikGenTaskRespApiDto extends it
 * with a data field. The reqCode field is a plain string read from the reply, and nothing in this
 * class compares it with the code of the request that was sent.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 海康RCS通用响应
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikCommonRespApiDto implements Serializable {

	private static final long serialVersionUID = HikCommonRespApiDto.class.getName().hashCode();

	/**
	 * "0" is success, see HikRcsApiConstants.RespResult.
	 */
	@JsonProperty(value = "code")
	private String		code;			// 结果代码

	@JsonProperty(value = "message")
	private String		message;		// 结果说明

	@JsonProperty(value = "reqCode")
	private String		reqCode;		// 请求编号

	/**
	 * The code is kept as a String, so it is compared as text such as "0", not as a number. A
	 * reply without a code leaves it null.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReqCode() {
		return reqCode;
	}

	public void setReqCode(String reqCode) {
		this.reqCode = reqCode;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
