/*
 * Reply to the clear-lights request, with a success flag, a code and a message.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC控灯(清除亮灯货位)响应dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocCleanStorelocRespApiDto implements Serializable {

	private static final long serialVersionUID = NocCleanStorelocRespApiDto.class.getName().hashCode();

	/**
	 * status is a primitive boolean, so a reply without status leaves it false and a missing flag
	 * reads the same as a failure. For the same reason, NON_NULL never omits it when the object is
	 * written out.
	 */
	@JsonProperty("status")
	private boolean status;

	@JsonProperty("code")
	private String code;

	@JsonProperty("message")
	private String message;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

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

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
