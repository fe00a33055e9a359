/*
 * One shelf entry for the take-down request: takeOut builds one per call with the shelf number, an
 * optional colour from swh_colour_code and one LED address per dsStoreloc row, then places it in
 * the shelfs list.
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
 * {
 *     "shelfNo": "101",
 *     "ledAddress": [
 *         1,
 *         3
 *     ],
 *     "color": "green"
 * }
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocSingleShelfReqApiDto implements Serializable {

	/**
	 * Derived from the hash of the class name, so it stays fixed as long as the fully qualified
	 * name does.
	 */
	private static final long serialVersionUID = NocSingleShelfReqApiDto.class.getName().hashCode();

	@JsonProperty("shelfNo")
	private String shelfNo;

	/**
	 * 颜色
	 */
	@JsonProperty("color")
	private String color;

	/**
	 * Addresses appear in the order of the dsStoreloc rows, duplicates included.
	 */
	@JsonProperty("ledAddress")
	private List<Integer> ledAddress;

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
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
