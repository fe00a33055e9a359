/*
 * Request body that names one NOC shelf by number, used to ask for its storage location addresses;
 * shelfNo is its only field.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <pre>
 * NOC单货架请求参数dto(查询货格地址)
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocSingleShelfApiDto implements Serializable {

	private static final long serialVersionUID = NocSingleShelfApiDto.class.getName().hashCode();

	/**
	 * If shelfNo is left null, NON_NULL drops it and the body serializes as an empty object {}.
	 */
	@JsonProperty("shelfNo")
	private String shelfNo;

	public String getShelfNo() {
		return shelfNo;
	}

	public void setShelfNo(String shelfNo) {
		this.shelfNo = shelfNo;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
