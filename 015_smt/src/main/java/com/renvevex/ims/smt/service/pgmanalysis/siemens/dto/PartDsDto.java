/*
 * Holds an OID together with a material code and name, all as text with unchecked accessors.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * Siemens 元件(物料)资料
 */
public class PartDsDto implements Serializable {

	/**
	 * Derived from the class name's hashCode, so a rename or move changes it.
	 */
	private static final long serialVersionUID = PartDsDto.class.getName().hashCode();

	/** OID */
	private String oid;

	/** 物料代码(ObjectName) */
	private String mtrlCode;

	/** 物料名称(UserText) */
	private String mtrlName;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}

	public void setMtrlName(String mtrlName) {
		this.mtrlName = mtrlName;
	}

}
