/*
 * Carries the two header fields that every RCS request shares. The no-arg constructor fills both,
 * so subclasses get them without any code of their own.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * 海康RCS请求公共字段
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikCommonReqApiDto implements Serializable {

	private static final long serialVersionUID = HikCommonReqApiDto.class.getName().hashCode();

	/**
	 * Every request to RCS carries its own request code; a new one is drawn for each object, so a
	 * resent DTO keeps its code while a new DTO gets a fresh one.
	 */
	@JsonProperty(value = "reqCode")
	private String		reqCode;		// 请求编号

	@JsonProperty(value = "reqTime")
	private String		reqTime;		// 请求时间

	public HikCommonReqApiDto() {
		// A random UUID string is 36 characters including four hyphens, so removing the hyphens
		// leaves 32 hex characters.
		this.reqCode = UUID.randomUUID().toString().replace("-", "");
		// Stamped when the object is constructed, to whole seconds per the pattern, so two objects
		// built within the same second share a reqTime.
		this.reqTime = CoreUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public String getReqCode() {
		return reqCode;
	}

	public void setReqCode(String reqCode) {
		this.reqCode = reqCode;
	}

	public String getReqTime() {
		return reqTime;
	}

	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}
}
