/*
 * Reply to the query for a shelf's storage addresses. It holds the usual status, code and message
 * plus a list of LED addresses.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC查询货格地址响应dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocQryStorelocRespApiDto implements Serializable {

	private static final long serialVersionUID = NocQryStorelocRespApiDto.class.getName().hashCode();

	/**
	 * status is a primitive boolean, so a reply without it reads as false.
	 */
	@JsonProperty("status")
	private boolean status;

	@JsonProperty("code")
	private String code;

	@JsonProperty("message")
	private String message;

	/**
	 * This is a list, whereas NocCommonRespApiDto maps the same JSON name to a single Integer.
	 * Choose the type that matches the shape of the reply; an array such as [3, 4] fits this one.
	 */
	@JsonProperty("ledAddress")
	private List<Integer> ledAddress;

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

	public List<Integer> getLedAddress() {
		return ledAddress;
	}

	public void setLedAddress(List<Integer> ledAddress) {
		this.ledAddress = ledAddress;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
