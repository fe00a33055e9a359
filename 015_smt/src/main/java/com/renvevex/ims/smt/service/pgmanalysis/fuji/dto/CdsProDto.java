/*
 * Mutable serializable bean mixing String identifiers with three BigDecimal values for x, y and
 * angle; every field is null until its setter runs, and setters store references unchanged, with
 * no range or scale checks. When built from text, BigDecimal keeps exact decimal digits, so a
 * coordinate such as 12.345 is held without the rounding a double would add. The sequence values
 * are Strings, so ordering by them is lexical unless they are parsed.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 富士程序解析出来的点档信息
 */
public class CdsProDto implements Serializable {
	/**
	 * Computed from the String hash of the fully qualified class name, widened to long; moving or
	 * renaming the class changes it, and older serialized instances then stop deserializing.
	 */
	private static final long serialVersionUID = CdsProDto.class.getName().hashCode();


    /**
     * 器件代码，在界面显示（红字是替代）
     */
    private String deviceId;

    /**
     * pathlist编号
     */
    private String pathlistSerial;

    /**
     * 站位
     */
    private String mtrlLocation;

    /**
     * 器件飞达代码
     */
    private String deviceFedId;

    /**
     * 物料代码
     */
    private String mtrlCode;

    /**
     * x坐标
     */
    private BigDecimal xDot;

    /**
     * y坐标
     */
    private BigDecimal yDot;

    /**
     * 角度
     */
    private BigDecimal angle;

    /**
     * 板ID
     */
    private String boardId;

    /**
     * 坐标顺序
     */
    private String patchSerial;

    /**
     * 识别
     */
    private String fedType;

    /**
     * 记录类型
     */
    private String fdtp;

    /**
     * 供料器ID
     */
    private String baseFedId;

    /**
     * Pick&Place
     */
    private String sp;
    
    
    

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPathlistSerial() {
        return pathlistSerial;
    }

    public void setPathlistSerial(String pathlistSerial) {
        this.pathlistSerial = pathlistSerial;
    }

    public String getMtrlLocation() {
        return mtrlLocation;
    }

    public void setMtrlLocation(String mtrlLocation) {
        this.mtrlLocation = mtrlLocation;
    }

    public String getDeviceFedId() {
        return deviceFedId;
    }

    public void setDeviceFedId(String deviceFedId) {
        this.deviceFedId = deviceFedId;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    /**
     * The accessor names keep the field's lowercase first letter, getxDot rather than getXDot;
     * renaming them changes the names that any reflective or property-based caller must match.
     */
    public BigDecimal getxDot() {
        return xDot;
    }

    public void setxDot(BigDecimal xDot) {
        this.xDot = xDot;
    }

    public BigDecimal getyDot() {
        return yDot;
    }

    public void setyDot(BigDecimal yDot) {
        this.yDot = yDot;
    }

    public BigDecimal getAngle() {
        return angle;
    }

    /**
     * Stored as passed, without normalizing to any range, so 370 and 10 remain different values.
     */
    public void setAngle(BigDecimal angle) {
        this.angle = angle;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getPatchSerial() {
        return patchSerial;
    }

    public void setPatchSerial(String patchSerial) {
        this.patchSerial = patchSerial;
    }

    public String getFedType() {
        return fedType;
    }

    public void setFedType(String fedType) {
        this.fedType = fedType;
    }

    public String getFdtp() {
        return fdtp;
    }

    public void setFdtp(String fdtp) {
        this.fdtp = fdtp;
    }

    public String getBaseFedId() {
        return baseFedId;
    }

    public void setBaseFedId(String baseFedId) {
        this.baseFedId = baseFedId;
    }

    public String getSp() {
        return sp;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }
}
