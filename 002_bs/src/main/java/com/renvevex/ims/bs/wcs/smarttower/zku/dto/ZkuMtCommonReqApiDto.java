/*
 * Carries one command or callback message in the device's JSON shape, using the device's property
 * names and leaving null fields out of the output. The DataRow constructor builds an outgoing
 * command. It copies device code, queue number, layer and location from the row, then generates a
 * 30-character random string and a signature over the API key, device code and that string. It
 * fills optional fields only when the row has them. The no-argument constructor and setters let
 * Jackson build the object from incoming request bodies.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 中科微十指云
 * 通用请求DTO封装类
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuMtCommonReqApiDto implements Serializable{

	/**
	 * Derived from the class name's hash, so it stays fixed as long as the class keeps its name
	 * and package.
	 */
	private static final long serialVersionUID = ZkuMtCommonReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty("ID")
	private String id;//设备编号
	@JsonProperty("MakeRand")
	private String makeRand;//随机串
	@JsonProperty("Sign")
	private String sign;//签名
	@NotEmpty
	@JsonProperty("ServerNo")
	private String serverNo;//序号
	@NotEmpty
	@JsonProperty("LayerNo")
	private String layerNo;//层号
	@NotEmpty
	@JsonProperty("PositionNo")
	private String positionNo;//仓位号
	@JsonProperty("Materiel")
	private String materiel;//料号，将mtrl_code传给物料编号
	@NotEmpty
	@JsonProperty("OPType")
	private String opType;//操作类型
	@NotEmpty
	@JsonProperty("Status")
	private String status;//执行状态，请看状态码
	@JsonProperty("NextLayerNo")
	private String nextLayerNo;//下一货架的层位号
	@JsonProperty("NextPositionNo")
	private String nextPositionNo;//下一货架的仓位号
	@JsonProperty("OutSide")
	private String outSide;//出料方向,如果是前出就传0，后出的话传1

	public ZkuMtCommonReqApiDto() {
	}
	
	/**
	 * 中科微十指云 - 基础请求Api请求对象生成
	 * 将参数行转换为中科微十指云支持的对象
	 */
	public ZkuMtCommonReqApiDto(DataRow params, String opType, String status) {
		// The same device code fills ID and feeds the signature, so both always agree for a
		// command built here.
		String swhDevCode = params.getString("swh_dev_code");
		this.id = swhDevCode;
		// MakeRand must be generated before Sign because the signature takes it as input. Swapping
		// these lines would sign a null random string.
		this.makeRand = WcsUtils.getRandomStr(30);
		// The signature is computed over swhapi_key, the device code and the random string, passed
		// in that order to WcsUtils.getMd5Encrypt.
		this.sign = WcsUtils.getMd5Encrypt(params.getString("swhapi_key"),swhDevCode,this.makeRand);
		this.serverNo = params.getString("swh_queue_inc");
		this.layerNo = params.getString("swh_devlayer_no");
		this.positionNo = params.getString("swh_loc_no");
		// Each optional value is copied only when the row has it and it is non-empty. Otherwise
		// the field stays null and is left out of the request.
		if(params.existsAndNotEmpty("mtrl_code")) {
			this.materiel = params.getString("mtrl_code");
		}
		if(params.existsAndNotEmpty("next_layer_no")) {
			this.nextLayerNo = params.getString("next_layer_no");
		}
		if(params.existsAndNotEmpty("next_position_no")) {
			this.nextPositionNo = params.getString("next_position_no");
		}
		// swh_opt_side 1 becomes "0" (front) and 2 becomes "1" (back). Any other number leaves
		// OutSide null and absent from the JSON.
		if(params.existsAndNotEmpty("swh_opt_side")) {
			int swhOptSide = params.getInt("swh_opt_side");
			if(1 == swhOptSide) {
				this.outSide = ZkuApiConstants.OutSide.FRONT;//前出
			}
			if(2 == swhOptSide) {
				this.outSide = ZkuApiConstants.OutSide.BACK;//后出
			}
		}
		// The operation type and status come from the caller, not the row, so one row can be sent
		// as any operation.
		this.opType = opType;
		this.status = status;
	}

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

	public String getServerNo() {
		return serverNo;
	}

	public void setServerNo(String serverNo) {
		this.serverNo = serverNo;
	}

	public String getLayerNo() {
		return layerNo;
	}

	public void setLayerNo(String layerNo) {
		this.layerNo = layerNo;
	}

	public String getPositionNo() {
		return positionNo;
	}

	public void setPositionNo(String positionNo) {
		this.positionNo = positionNo;
	}

	public String getMateriel() {
		return materiel;
	}

	public void setMateriel(String materiel) {
		this.materiel = materiel;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNextLayerNo() {
		return nextLayerNo;
	}

	public void setNextLayerNo(String nextLayerNo) {
		this.nextLayerNo = nextLayerNo;
	}

	public String getNextPositionNo() {
		return nextPositionNo;
	}

	public void setNextPositionNo(String nextPositionNo) {
		this.nextPositionNo = nextPositionNo;
	}

	public String getOutSide() {
		return outSide;
	}

	public void setOutSide(String outSide) {
		this.outSide = outSide;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, one per line, including the signature and random
		// string.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
