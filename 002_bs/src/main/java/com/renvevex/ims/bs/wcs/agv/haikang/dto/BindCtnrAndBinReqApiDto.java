/*
 * Request body that binds a container to a storage bin, or clears that binding, sent as JSON
 * together with the common fields inherited from HikCommonReqApiDto. Because of NON_NULL
 * inclusion, optional fields left null (bin name, feature value, position code) are left out of
 * the JSON entirely rather than sent as null. The four-argument constructor fills exactly the
 * fields marked @NotEmpty; the optional ones are set afterwards through setters.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 绑定或修改料箱和货格的关系
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BindCtnrAndBinReqApiDto extends HikCommonReqApiDto {

	/**
	 * The id is the hash of the fully qualified class name, so it stays the same between builds
	 * but changes if the class is renamed or moved to another package.
	 */
	private static final long serialVersionUID = BindCtnrAndBinReqApiDto.class.getName().hashCode();

	@NotEmpty
	@JsonProperty(value = "ctnrCode")
	private String		ctnrCode;		// 料箱编号

	@NotEmpty
	@JsonProperty(value = "ctnrTyp")
	private String		ctnrTyp;		// 料箱类型

	@NotEmpty
	@JsonProperty(value = "stgBinCode")
	private String		stgBinCode;		// 货格编号

	@JsonProperty(value = "binName")
	private String		binName;		// 货格名称

	@JsonProperty(value = "characterValue")
	private String		characterValue;	// 特征值(例如条码值、RFID值等)

	@JsonProperty(value = "positionCode")
	private String		positionCode;	// 机械工位或出口

	/**
	 * Kept as a string, so callers pass "0" or "1" as text rather than a number or boolean.
	 */
	@NotEmpty
	@JsonProperty(value = "indBind")
	private String		indBind;		// 是否进行绑定(0:不绑定；1:绑定)

	public BindCtnrAndBinReqApiDto() {
		super();
	}

	public BindCtnrAndBinReqApiDto(String ctnrCode, String ctnrTyp, String stgBinCode, String indBind) {
		super();
		this.ctnrCode = ctnrCode;
		this.ctnrTyp = ctnrTyp;
		this.stgBinCode = stgBinCode;
		this.indBind = indBind;
	}

	public String getCtnrCode() {
		return ctnrCode;
	}

	public void setCtnrCode(String ctnrCode) {
		this.ctnrCode = ctnrCode;
	}

	public String getCtnrTyp() {
		return ctnrTyp;
	}

	public void setCtnrTyp(String ctnrTyp) {
		this.ctnrTyp = ctnrTyp;
	}

	public String getStgBinCode() {
		return stgBinCode;
	}

	public void setStgBinCode(String stgBinCode) {
		this.stgBinCode = stgBinCode;
	}

	public String getBinName() {
		return binName;
	}

	public void setBinName(String binName) {
		this.binName = binName;
	}

	public String getCharacterValue() {
		return characterValue;
	}

	public void setCharacterValue(String characterValue) {
		this.characterValue = characterValue;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getIndBind() {
		return indBind;
	}

	public void setIndBind(String indBind) {
		this.indBind = indBind;
	}

	@Override
	public String toString() {
		// Lists every instance field, including inherited ones, one per line; static fields such
		// as serialVersionUID are skipped.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
