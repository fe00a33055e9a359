/*
 * Request body for setting an alarm on a NOC shelf, holding the shelf number, the addresses
 * concerned and the alarm text. All three are plain strings. Here addrs carries the addresses as
 * one string, whereas NocCleanStorelocApiDto takes its addresses as a list of integers.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC设置告警接口WCS请求参数dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocAlarmReqApiDto implements Serializable {

	/**
	 * A hash of the class name, which stays stable across JVMs as long as the name and package are
	 * unchanged.
	 */
	private static final long serialVersionUID = NocAlarmReqApiDto.class.getName().hashCode();

	@JsonProperty("shelfNo")
	private String shelfNo;

	@JsonProperty("addrs")
	private String addrs;

	@JsonProperty("alarmMsg")
	private String alarmMsg;

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	public String getAddrs() {
		return addrs;
	}

	public void setAddrs(String addrs) {
		this.addrs = addrs;
	}

	public String getAlarmMsg() {
		return alarmMsg;
	}

	public void setAlarmMsg(String alarmMsg) {
		this.alarmMsg = alarmMsg;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
