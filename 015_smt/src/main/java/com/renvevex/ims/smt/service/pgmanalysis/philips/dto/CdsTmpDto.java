/*
 * Serializable bean of eight string fields with plain getters and setters. It has no validation
 * and no defaults, so each field stays null until it is set. Its fsNb, fdr and slt fields share
 * their names with PickTmpDto's fields.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.dto;

import java.io.Serializable;

public class CdsTmpDto implements Serializable {

	/**
	 * The ID is the hash of the fully qualified class name, so it stays the same when fields
	 * change but can change if the class is renamed or moved.
	 */
	private static final long serialVersionUID = CdsTmpDto.class.getName().hashCode();
	
	private String fsNb;
	
	private String fdr;
	
	private String slt;
	
	private String subCode;
	
	private String posCode;
	
	private String mtrlCode;
	
	private String fedDesc;
	
	private String topGuidePosition;

	public String getFsNb() {
		return fsNb;
	}

	public void setFsNb(String fsNb) {
		this.fsNb = fsNb;
	}

	public String getFdr() {
		return fdr;
	}

	public void setFdr(String fdr) {
		this.fdr = fdr;
	}

	public String getSlt() {
		return slt;
	}

	public void setSlt(String slt) {
		this.slt = slt;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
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
