/*
 * Describes one placement point tied to a track and a table side: machine code, track number, side
 * type, material, an old and a new point number, board position, X, Y and angle as BigDecimal,
 * feeder description and a sub code. It is a serializable bean with getters and setters only.
 * npointLoc and pointLoc are separate fields, so setting one leaves the other unchanged. No field
 * has a default, so each stays null until set.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 基元代码配置标准维护
 */
public class DsPointDto implements Serializable {

    /**
     * Computed from the class name's hashCode, so it stays stable only while the fully qualified
     * class name stays the same.
     */
    private static final long serialVersionUID = DsPointDto.class.getName().hashCode();

    /**
     * 机台code
     */
    private String posCode;

    /**
     * R1 / R3 / R5
     */
    private Integer track;

    /**
     * 表信息
     * 0：R1 R2
     * 1：R3 R4
     */
    private Integer posType;

    /**
     * 物料code
     */
    private String mtrlCode;

    /**
     * 新的坐标
     */
    private String npointLoc;
    /**
     * 点位号
     */
    private String pointLoc;

    /**
     * 板子位置
     */
    private String  boardCode;

    /**
     * X点
     */
    private BigDecimal xPoint;

    /**
     * Y点
     */
    private BigDecimal yPoint;

    /**
     * 角度
     */
    private BigDecimal rPoint;

    /**
     * FEEDER代码描述
     */
    private String fedDesc;

    /**
     * SUBCODE
     */
    private String subCode;

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public Integer getTrack() {
        return track;
    }

    public void setTrack(Integer track) {
        this.track = track;
    }

    public Integer getPosType() {
        return posType;
    }

    public void setPosType(Integer posType) {
        this.posType = posType;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    /**
     * Returns the new point number independently of getPointLoc. Nothing in this class copies
     * pointLoc into it, so it stays null unless a caller sets it.
     */
    public String getNpointLoc() {
        return npointLoc;
    }

    public void setNpointLoc(String npointLoc) {
        this.npointLoc = npointLoc;
    }

    public String getPointLoc() {
        return pointLoc;
    }

    public void setPointLoc(String pointLoc) {
        this.pointLoc = pointLoc;
    }

    public String getBoardCode() {
        return boardCode;
    }

    public void setBoardCode(String boardCode) {
        this.boardCode = boardCode;
    }

    /**
     * The lowercase letter after "get" makes the Introspector report the property as xPoint. The
     * same holds for yPoint and rPoint, and renaming these accessors would change the property
     * names that bean-based tools see.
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

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }
}
