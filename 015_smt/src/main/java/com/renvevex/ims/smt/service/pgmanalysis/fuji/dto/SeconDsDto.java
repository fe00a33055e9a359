/*
 * Mutable serializable bean of four String fields, null until set, whose setters store values
 * unchanged and which inherits Object's identity equality.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

/**
 * (second_ds)用于给器件 物料配置定值
 *类名 com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.SeconDsDto
 *
 */
public class SeconDsDto implements Serializable {

	/**
	 * Derived from the fully qualified class name's String hash widened to long, so renaming or
	 * moving the class changes it and breaks reading older serialized forms.
	 */
	private static final long serialVersionUID = SeconDsDto.class.getName().hashCode();
	/**
     * 器件代码
     */
    private String devCode;

    /**
     * 机台站位
     */
    private String posCode;

    /**
     * 器件规格
     */
    private String subCode;

    /**
     * 物料代码
     */
    private String mtrlCode;

	public String getDevCode() {
		return devCode;
	}

	public void setDevCode(String devCode) {
		this.devCode = devCode;
	}

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}
	
	
}
