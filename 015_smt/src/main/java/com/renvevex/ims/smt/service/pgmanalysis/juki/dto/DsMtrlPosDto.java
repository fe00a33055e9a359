/*
 * A plain bean pairing a material code with its position and feeder type, all held as text with
 * unchecked accessors.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.dto;

import java.io.Serializable;

/**
 * juki 机型 物料站位信息(Feeder / Tray)
 */
public class DsMtrlPosDto implements Serializable {

	/**
	 * Derived from the class name's hashCode, so renaming or moving the class changes it.
	 */
	private static final long serialVersionUID = DsMtrlPosDto.class.getName().hashCode();

	/** 物料代码 */
	private String mtrlCode;

	/** 站位(HoleNo / 托盘号) */
	private String posCode;

	/** 供料器类型 */
	private String feederType;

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

	public String getFeederType() {
		return feederType;
	}

	public void setFeederType(String feederType) {
		this.feederType = feederType;
	}

}
