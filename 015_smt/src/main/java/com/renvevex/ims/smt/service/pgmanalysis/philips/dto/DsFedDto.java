/*
 * Serializable bean of seven string fields with plain accessors and no logic. It shares posCode,
 * pPmPos, feederPos and subCode with DsCadDto, but in place of coordinates it carries mtrlCode,
 * fedDesc and topGuidePosition.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.dto;

import java.io.Serializable;

public class DsFedDto implements Serializable {

	/**
	 * The class-name hash keeps this ID stable across field edits, but not across a rename.
	 */
	private static final long serialVersionUID = DsFedDto.class.getName().hashCode();

	private String posCode;

	private String pPmPos;

	private String feederPos;

	private String topGuidePosition;

	private String subCode;

	private String mtrlCode;

	private String fedDesc;

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	/**
	 * Keeping the lowercase p after get or set preserves pPmPos as the introspected property name.
	 */
	public String getpPmPos() {
		return pPmPos;
	}

	public void setpPmPos(String pPmPos) {
		this.pPmPos = pPmPos;
	}

	public String getFeederPos() {
		return feederPos;
	}

	public void setFeederPos(String feederPos) {
		this.feederPos = feederPos;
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

	public String getFedDesc() {
		return fedDesc;
	}

	public void setFedDesc(String fedDesc) {
		this.fedDesc = fedDesc;
	}

	public String getTopGuidePosition() {
		return topGuidePosition;
	}

	public void setTopGuidePosition(String topGuidePosition) {
		this.topGuidePosition = topGuidePosition;
	}
}
