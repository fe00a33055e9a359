/*
 * Request body for taking items off one or more NOC shelves, holding a transaction id, a list of
 * shelf entries and an action code.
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
 * NOC下架接口WCS请求参数dto
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NocTakeOutReqApiDto implements Serializable {

	private static final long serialVersionUID = NocTakeOutReqApiDto.class.getName().hashCode();

	@JsonProperty("transId")
	private String transId;

	/**
	 * Each element is written by the annotations of its own type and nested as an object inside
	 * the "shelfs" array.
	 */
	@JsonProperty("shelfs")
	private List<NocSingleShelfReqApiDto> shelfs;

	/**
	 * action is a boxed Integer, so an unset action is left out of the JSON instead of being sent
	 * as 0.
	 */
	@JsonProperty("action")
	private Integer action;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public List<NocSingleShelfReqApiDto> getShelfs() {
		return shelfs;
	}

	public void setShelfs(List<NocSingleShelfReqApiDto> shelfs) {
		this.shelfs = shelfs;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
