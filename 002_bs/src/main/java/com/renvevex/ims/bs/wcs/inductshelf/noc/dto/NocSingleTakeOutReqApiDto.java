/*
 * Single-location take-down entry holding a transaction id, a shelf number, one LED address and a
 * colour. Unlike the list-based shelf entry it carries a single Integer address, and null fields
 * are left out of the JSON.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC下架接口WCS单条货位信息请求参数dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocSingleTakeOutReqApiDto implements Serializable {

	@JsonProperty("transId")
	private String transId;

	@JsonProperty("shelfNo")
	private String shelfNo;

	/**
	 * A boxed Integer, so a missing address is null and omitted rather than sent as 0.
	 */
	@JsonProperty("ledAddress")
	private Integer ledAddress;

	/**
	 * 颜色
	 */
	@JsonProperty("color")
	private String color;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	public Integer getLedAddress() {
		return ledAddress;
	}

	public void setLedAddress(Integer ledAddress) {
		this.ledAddress = ledAddress;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String toString() {
		// Prints every field by reflection, nulls included, each on its own line.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
