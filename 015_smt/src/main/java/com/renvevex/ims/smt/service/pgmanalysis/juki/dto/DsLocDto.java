/*
 * Holds one feeder position read from a JUKI placement program. It covers the position code, rack
 * number, material code, pick coordinates, feeder type, skip marker, device and board. The change
 * flag starts false, and every other field starts null. It has only getters and setters and no
 * logic.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Juki 上料表解析
 * 
 */
public class DsLocDto implements Serializable {

	/**
	 * The ID is the hash of the class name, so it stays the same while the class keeps its name
	 * and package. Moving or renaming the class changes it.
	 */
	private static final long serialVersionUID = DsLocDto.class.getName().hashCode();

	/** 位置编号 */
	private String posCode;

	/** 料架号 */
	private Integer mtrl;

	/** 物料号 */
	private String mtrlCode;

	/** 吸着坐标 */
	private String pointLoc;

	/** X轴坐标 */
	private BigDecimal xPoint;

	/** Y轴坐标 */
	private BigDecimal yPoint;

	/** R点坐标 */
	private BigDecimal rPoint;

	/** 送料器 */
	private String fedDesc;

	/** 供料器类型 */
	private Integer posType;

	/** SkipFlg有该字段就是SkipFlg */
	private String isSkip;

	/** 设备**/
	private String devCode;

	/** 板名 */
	private String boardCode;

	/** 变更标识 */
	private boolean hasChange = false;

	public String getPosCode() {
		return posCode;
	}

	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}

	public Integer getMtrl() {
		return mtrl;
	}

	public void setMtrl(Integer mtrl) {
		this.mtrl = mtrl;
	}

	public String getMtrlCode() {
		return mtrlCode;
	}

	public void setMtrlCode(String mtrlCode) {
		this.mtrlCode = mtrlCode;
	}

	public String getPointLoc() {
		return pointLoc;
	}

	public void setPointLoc(String pointLoc) {
		this.pointLoc = pointLoc;
	}

	/**
	 * Coordinate accessors keep the lowercase letter after get/set, so callers use getxPoint and
	 * setxPoint, not getXPoint.
	 */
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

	public String getFedDesc() {
		return fedDesc;
	}

	public void setFedDesc(String fedDesc) {
		this.fedDesc = fedDesc;
	}

	public Integer getPosType() {
		return posType;
	}

	public void setPosType(Integer posType) {
		this.posType = posType;
	}

	/**
	 * The skip marker is text, not a boolean. It stays null when the parser never sets it.
	 */
	public String getIsSkip() {
		return isSkip;
	}

	public void setIsSkip(String isSkip) {
		this.isSkip = isSkip;
	}

	public String getDevCode() {
		return devCode;
	}

	public void setDevCode(String devCode) {
		this.devCode = devCode;
	}

	public String getBoardCode() {
		return boardCode;
	}

	public void setBoardCode(String boardCode) {
		this.boardCode = boardCode;
	}

	/**
	 * This boolean getter is named get rather than is. It returns false until setHasChange(true)
	 * is called.
	 */
	public boolean getHasChange() {
		return hasChange;
	}

	public void setHasChange(boolean hasChange) {
		this.hasChange = hasChange;
	}
}
