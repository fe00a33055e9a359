/*
 * Serializable bean that holds position and feeder strings together with three BigDecimal
 * coordinates, x, y and r. It exposes them through plain accessors, with nothing computed or
 * checked.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class DsCadDto implements Serializable {

	/**
	 * Built from the class-name hash, this ID ignores field changes and can shift only on a rename
	 * or package move.
	 */
	private static final long serialVersionUID = DsCadDto.class.getName().hashCode();

	private String posCode;

	private String pPmPos;

	private String feederPos;

	private String subCode;

	private String verbCode;

	private String pointLoc;

	/**
	 * BigDecimal keeps the decimal digits exactly as they are given. The x, y and r fields stay
	 * null until they are set.
	 */
	private BigDecimal xPoint;

	private BigDecimal yPoint;

	private BigDecimal rPoint;

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	/**
	 * The lowercase letter after get or set keeps the JavaBeans property name pPmPos. A getPPmPos
	 * accessor would be read as the property PPmPos, because introspection leaves a name unchanged
	 * when its first two letters are uppercase.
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

	public String getVerbCode() {
		return verbCode;
	}

	public void setVerbCode(String verbCode) {
		this.verbCode = verbCode;
	}

	public String getPointLoc() {
		return pointLoc;
	}

	public void setPointLoc(String pointLoc) {
		this.pointLoc = pointLoc;
	}

	public BigDecimal getxPoint() {
		return xPoint;
	}

	public void setxPoint(BigDecimal xPoint) {
		this.xPoint = xPoint;
	}

	public BigDecimal getyPoint() {
		return yPoint;
	}

	public void setyPoint(BigDecimal yPoint) {
		this.yPoint = yPoint;
	}

	public BigDecimal getrPoint() {
		return rPoint;
	}

	public void setrPoint(BigDecimal rPoint) {
		this.rPoint = rPoint;
	}
}
