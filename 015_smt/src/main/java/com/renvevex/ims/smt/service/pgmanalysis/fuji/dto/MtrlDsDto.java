/*
 * Mutable serializable bean of four String fields, with a no-argument constructor that leaves all
 * of them null and a two-argument one that fills mtrlCode and posCode only.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;

public class MtrlDsDto implements Serializable {
	/**
	 * Class-name hash widened to long; a rename or move changes it.
	 */
	private static final long serialVersionUID = MtrlDsDto.class.getName().hashCode();

	public MtrlDsDto() {
    }

    /**
     * Takes mtrlCode first, then posCode; swapping them still compiles because both are Strings,
     * and subCode and fedDesc stay null.
     */
    public MtrlDsDto(String mtrlCode, String posCode) {
        this.mtrlCode = mtrlCode;
        this.posCode = posCode;
    }

    /**
     * 物料代码
     */
    private String mtrlCode;

    /**
     * 站位
     */
    private String posCode;

    /**
     * 规格
     */
    private String subCode;

    /**
     * 物料品名（描述）
     */
    private String fedDesc;

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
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

	public String getFedDesc() {
		return fedDesc;
	}

	public void setFedDesc(String fedDesc) {
		this.fedDesc = fedDesc;
	}
}
