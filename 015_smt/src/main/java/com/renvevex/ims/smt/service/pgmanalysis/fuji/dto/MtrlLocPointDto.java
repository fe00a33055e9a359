/*
 * Mutable serializable bean of fifteen String fields plus a BigDecimal dosage; all start null
 * under the implicit default constructor, and each setter stores its argument unchanged. It keeps
 * both deviceCode and deviceCodeOriginal, so one can change while the other still holds its first
 * value; nothing here keeps them in sync. Tape width and feed pitch are text, and pointLoc is one
 * unparsed string, so no numeric or tag handling is done here.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * No equals or hashCode override, so instances compare by identity.
 */
public class MtrlLocPointDto implements Serializable {


	/**
	 * Public, unlike the other serialVersionUID fields in this package, and taken from the class
	 * name's String hash widened to long; moving or renaming the class changes it.
	 */
	public static final long serialVersionUID = MtrlLocPointDto.class.getName().hashCode();

	/**
     * 制程码
     */
	private String plName;

    /**
     * 流程顺序(站位）
     */
	private String orderNum;

    /**
     * 板位面别
     */
	private String sideNo;

    /**
     * 贴装设备代码
     */
    private String deviceCode;
    /**
     * 原始料号
     */
    private String deviceCodeOriginal;
    /**
     * 贴装备注
     */
    private String subCode;
    
    /**
     * 视觉代码
     */
    private String subCodeOther;

    /**
     * 物料代码
     */
    private String mtrlCode;

    /**
     * 站位
     */
    private String posCode;

    /**
     * 元件料车代码
     */
    private String feederId;

    /**
     * 元件料车规格
     */
    private String feederType;

    /**
     * 用量
     */
    private BigDecimal dosage;

    /**
     * 板代码（未包含AA,A等信息）
     */
    private String boardCode;

    /**
     * 编带宽
     */
    private String tapeWidth;

    /**
     * 送料间距
     */
    private String feedPitch;

    /**
     * 坐标描述 id=T1 闭合路径 id=B1 修正点 id=BR1 参考点
     */
    private String pointLoc;

	public String getPlName() {
		return plName;
	}

	public void setPlName(String plName) {
		this.plName = plName;
	}

	/**
	 * Returned as text, so sorting on it is lexical: "10" comes before "2" unless the value is
	 * parsed.
	 */
	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getSideNo() {
		return sideNo;
	}

	public void setSideNo(String sideNo) {
		this.sideNo = sideNo;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	/**
	 * Set independently of setDeviceCode; calling one never updates the other.
	 */
	public String getDeviceCodeOriginal() {
		return deviceCodeOriginal;
	}

	public void setDeviceCodeOriginal(String deviceCodeOriginal) {
		this.deviceCodeOriginal = deviceCodeOriginal;
	}
	
	

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public String getSubCodeOther() {
		return subCodeOther;
	}

	public void setSubCodeOther(String subCodeOther) {
		this.subCodeOther = subCodeOther;
	}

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

	public String getFeederId() {
		return feederId;
	}

	public void setFeederId(String feederId) {
		this.feederId = feederId;
	}

	public String getFeederType() {
		return feederType;
	}

	public void setFeederType(String feederType) {
		this.feederType = feederType;
	}

	public BigDecimal getDosage() {
		return dosage;
	}

	/**
	 * Accepts null and negative values alike, with no check on sign or scale.
	 */
	public void setDosage(BigDecimal dosage) {
		this.dosage = dosage;
	}

	public String getBoardCode() {
		return boardCode;
	}

	public void setBoardCode(String boardCode) {
		this.boardCode = boardCode;
	}

	public String getTapeWidth() {
		return tapeWidth;
	}

	public void setTapeWidth(String tapeWidth) {
		this.tapeWidth = tapeWidth;
	}

	public String getFeedPitch() {
		return feedPitch;
	}

	public void setFeedPitch(String feedPitch) {
		this.feedPitch = feedPitch;
	}

	public String getPointLoc() {
		return pointLoc;
	}

	public void setPointLoc(String pointLoc) {
		this.pointLoc = pointLoc;
	}
	
    
}
