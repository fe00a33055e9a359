/*
 * Request body that binds a shelf to a workstation position code, or removes that binding,
 * serialized as JSON on top of HikCommonReqApiDto's fields, with null fields left out. The
 * constructor takes the same four fields that are marked @NotEmpty; characterValue can only be set
 * through its setter.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 绑定或者修改货架与工作站机械手工位编号之间的关系
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BindPodAndBerthReqApiDto extends HikCommonReqApiDto {

	/**
	 * Derived from the class name hash, like the other request classes here.
	 */
	private static final long serialVersionUID = BindPodAndBerthReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "podCode")
	private String		podCode;		// 货架号

	@NotEmpty
	@JsonProperty(value = "positionCode")
	private String		positionCode;	// 物理点位

	/**
	 * The initializer only survives the no-argument constructor: a bean built that way sends
	 * "podDir":"0" even if it is never set. The four-argument constructor overwrites the value, so
	 * passing null there drops podDir from the JSON.
	 */
	@NotEmpty
	@JsonProperty(value = "podDir")
	private String		podDir = "0";	// 当前货架朝向 (0-机械手工位，1-后侧通道，缺省为0)

	@JsonProperty(value = "characterValue")
	private String		characterValue;	// 特征值(例如条码值、RFID值等）

	@NotEmpty
	@JsonProperty(value = "indBind")
	private String		indBind;		// 是否进行绑定(0:不绑定；1:绑定)

	public BindPodAndBerthReqApiDto() {
		super();
	}

	public BindPodAndBerthReqApiDto(String podCode, String positionCode, String podDir, String indBind) {
		super();
		this.podCode = podCode;
		this.positionCode = positionCode;
		this.podDir = podDir;
		this.indBind = indBind;
	}

	public String getPodCode() {
		return podCode;
	}

	public void setPodCode(String podCode) {
		this.podCode = podCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getPodDir() {
		return podDir;
	}

	public void setPodDir(String podDir) {
		this.podDir = podDir;
	}

	public String getCharacterValue() {
		return characterValue;
	}

	public void setCharacterValue(String characterValue) {
		this.characterValue = characterValue;
	}

	public String getIndBind() {
		return indBind;
	}

	public void setIndBind(String indBind) {
		this.indBind = indBind;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
