/*
 * Pairs a part id with a material code as plain text, with unchecked accessors.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto;

import java.io.Serializable;

/**
 * Yamaha 零件(物料)资料
 */
public class MtrlDsDto implements Serializable {

	/**
	 * Derived from the class name's hashCode; a rename or move changes it.
	 */
	private static final long serialVersionUID = MtrlDsDto.class.getName().hashCode();

	/** 零件编号 */
	private String id;

	/** 物料代码 */
	private String mtrlCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}

}
