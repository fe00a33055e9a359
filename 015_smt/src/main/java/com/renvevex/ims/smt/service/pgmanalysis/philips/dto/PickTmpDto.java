/*
 * Serializable bean of five strings with plain accessors and no logic: circuit, pointLoc, and the
 * fsNb, fdr and slt trio that CdsTmpDto also holds.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.dto;

import java.io.Serializable;

public class PickTmpDto implements Serializable {

	/**
	 * The ID follows the class name's hash and is not tied to the field layout.
	 */
	private static final long serialVersionUID = PickTmpDto.class.getName().hashCode();

	private String circuit;

	private String pointLoc;

	private String fsNb;

	private String fdr;

	private String slt;

	public String getCircuit() {
		return circuit;
	}

	public void setCircuit(String circuit) {
		this.circuit = circuit;
	}

	public String getPointLoc() {
		return pointLoc;
	}

	public void setPointLoc(String pointLoc) {
		this.pointLoc = pointLoc;
	}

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
}
