/*
 * Request body for the put-in call posted to the /up path: putIn fills the shelf number and LPN,
 * and adds an LED address only when the service URL ends with the mock path. nocCommonPost sends
 * it as JSON with null fields left out.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * NOC上架接口WCS请求参数dto
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocPutInReqApiDto implements Serializable {

	@JsonProperty("shelfNo")
	private String shelfNo;

	/**
	 * putIn never sets this, so it stays null and is omitted.
	 */
	@JsonProperty("panelSide")
	private String panelSide;

	@JsonProperty("LPN")
	private String lpn;

	/**
	 * When putIn sets it, the list holds exactly one entry, the swh_loc_no value; otherwise it is
	 * null and omitted.
	 */
	@JsonProperty("ledAddress")
	private List<Integer> ledAddress;

	/**
	 * 颜色
	 */
	@JsonProperty("color")
	private String color;

	/**
	 * 是否闪烁，默认false（非闪烁）
	 */
	@JsonProperty("isBlink")
	private boolean isBlink = false;

	/**
	 * 闪烁次数
	 */
	@JsonProperty("blinkTimes")
	private int blinkTimes;

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	public String getPanelSide() {
		return panelSide;
	}

	public void setPanelSide(String panelSide) {
		this.panelSide = panelSide;
	}

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	public List<Integer> getLedAddress() {
		return ledAddress;
	}

	public void setLedAddress(List<Integer> ledAddress) {
		this.ledAddress = ledAddress;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * The field is primitive, so it is never null and NON_NULL always emits it, as false unless
	 * set.
	 */
	public boolean isBlink() {
		return isBlink;
	}

	public void setBlink(boolean isBlink) {
		this.isBlink = isBlink;
	}

	/**
	 * Primitive int, so it is always emitted, as 0 when never set.
	 */
	public int getBlinkTimes() {
		return blinkTimes;
	}

	public void setBlinkTimes(int blinkTimes) {
		this.blinkTimes = blinkTimes;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
