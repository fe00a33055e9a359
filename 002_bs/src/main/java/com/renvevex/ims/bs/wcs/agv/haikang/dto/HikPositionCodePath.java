/*
 * One point on a task path, made of a position code and its type, serialized under the names
 * positionCode and type.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 路径点位
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HikPositionCodePath implements Serializable {

	private static final long serialVersionUID = HikPositionCodePath.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "positionCode")
	private String		positionCode;	// 点位编号

	/**
	 * One of HikRcsApiConstants.PositionType, e.g. "00" for a ground code.
	 */
	@NotEmpty
	@JsonProperty(value = "type")
	private String		type;			// 点位类型

	/**
	 * The no-arg constructor lets Jackson create an empty instance and then fill the fields
	 * through the setters.
	 */
	public HikPositionCodePath() {
		super();
	}

	/**
	 * Stores both arguments as given, with no checks. A null type is simply omitted from the JSON
	 * under NON_NULL rather than rejected here.
	 */
	public HikPositionCodePath(String positionCode, String type) {
		super();
		this.positionCode = positionCode;
		this.type = type;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
