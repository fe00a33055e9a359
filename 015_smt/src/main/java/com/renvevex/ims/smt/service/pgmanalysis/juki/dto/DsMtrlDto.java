/*
 * Holds one material-loading row for a JUKI machine. It covers rack number, position, material
 * code, package type, tape width, feed pitch, kind, feeder type and device. It has only getters
 * and setters and no logic.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.dto;

import java.io.Serializable;

/**
 * juki 机型 上料数据信息
 */
public class DsMtrlDto implements Serializable {

	/**
	 * The ID is the hash of the class name, so it changes only if the class is renamed or moved to
	 * another package.
	 */
	private static final long serialVersionUID = DsMtrlDto.class.getName().hashCode();

	/** 料架号 */
	private Integer mtrl;

	/** 位置 */
	private String posCode;

	/** 物料代码 */
	private String mtrlCode;

	/** 封装类型 */
	private String packageType;

	/** 带宽**/
	private String reelWidth;

	/** 送料间距**/
	private String sendPitch;

	/** 种类 */
	private String fedDesc;

	/** 供料器类型 */
	private Integer posType;

	/** 设备代码 */
	private String devCode;

	public Integer getMtrl() {
		return mtrl;
	}

	public void setMtrl(Integer mtrl) {
		this.mtrl = mtrl;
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

	public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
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

	public String getDevCode() {
		return devCode;
	}

	public void setDevCode(String devCode) {
		this.devCode = devCode;
	}

	/**
	 * Tape width and feed pitch are kept as strings, so no number parsing happens here. Whatever
	 * text the caller sets is returned unchanged.
	 */
	public String getReelWidth() {
		return reelWidth;
	}

	public void setReelWidth(String reelWidth) {
		this.reelWidth = reelWidth;
	}

	public String getSendPitch() {
		return sendPitch;
	}

	public void setSendPitch(String sendPitch) {
		this.sendPitch = sendPitch;
	}

}
