/*
 * General reply from NOC endpoints, with the status, code and message found in every reply. It
 * also holds an LPN and a single LED address, which stay null when the reply lacks them.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC接口通用响应dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocCommonRespApiDto implements Serializable {

	private static final long serialVersionUID = NocCommonRespApiDto.class.getName().hashCode();

	@JsonProperty("status")
	private boolean status;

	@JsonProperty("code")
	private String code;

	@JsonProperty("message")
	private String message;

	/**
	 * The JSON name is the upper-case "LPN" while the Java field is lpn. Only this annotation ties
	 * the two together, because Jackson matches property names exactly by default.
	 */
	@JsonProperty("LPN")
	private String lpn;

	/**
	 * ledAddress is a boxed Integer, unlike status, so an absent value stays null rather than
	 * becoming 0.
	 */
	@JsonProperty("ledAddress")
	private Integer ledAddress;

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

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	public Integer getLedAddress() {
		return ledAddress;
	}

	public void setLedAddress(Integer ledAddress) {
		this.ledAddress = ledAddress;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
