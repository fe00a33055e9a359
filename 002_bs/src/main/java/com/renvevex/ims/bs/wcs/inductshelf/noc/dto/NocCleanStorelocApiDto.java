/*
 * Request to clear the lit storage locations of one NOC shelf, naming the shelf and the integer
 * addresses to turn off.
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
 * NOC控灯(清除亮灯货位)请求参数dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocCleanStorelocApiDto implements Serializable {

	private static final long serialVersionUID = NocCleanStorelocApiDto.class.getName().hashCode();

	@JsonProperty("shelfNo")
	private String shelfNo;

	/**
	 * Serialized as a JSON array of numbers such as [1, 2]. A null list is omitted entirely, but
	 * an empty list is still sent as [].
	 */
	@JsonProperty("address")
	private List<Integer> address;

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	public List<Integer> getAddress() {
		return address;
	}

	public void setAddress(List<Integer> address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
