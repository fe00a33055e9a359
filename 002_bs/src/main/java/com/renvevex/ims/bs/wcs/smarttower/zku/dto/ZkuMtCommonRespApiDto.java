/*
 * Maps the common reply of the device API onto plain string fields that Jackson reads and writes
 * under the capitalised keys ID, MakeRand, Sign, Status and Error. Under NON_NULL, any field left
 * null is omitted when the object is written. Status holds a code string to compare against
 * ZkuApiConstants.RespStatus. toString prints every field on its own line for logs.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 中科微十指云
 * 通用响应DTO封装类
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuMtCommonRespApiDto implements Serializable{

	/**
	 * Derived from the class name's hashCode, so it changes if the class is renamed or moved, and
	 * earlier serialized instances can then no longer be read.
	 */
	private static final long serialVersionUID = ZkuMtCommonRespApiDto.class.getName().hashCode();

	@JsonProperty("ID")
	private String id;//设备编号
	@JsonProperty("MakeRand")
	private String makeRand;//随机串
	@JsonProperty("Sign")
	private String sign;//签名
	@JsonProperty("Status")
	private String status;//响应状态，请看ZkuApiConstants.RespStatus
	@JsonProperty("Error")
	private String error;//错误信息

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMakeRand() {
		return makeRand;
	}

	public void setMakeRand(String makeRand) {
		this.makeRand = makeRand;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
