/*
 * Carries one placement point of a parsed .PGN program as a serializable bean: machine position
 * and sequence, material, point number, X, Y and angle as BigDecimal, feeder description,
 * table-side type, skip flag, and device and board codes. It has only plain getters and setters
 * with no validation, so every reference field is null until set. hasChange is the one field with
 * a default, false, and the only primitive, so it is never null.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * .PGN点位数据接收表
 */
public class DsLocDto implements Serializable {

    /**
     * Derived from the class name's hash, so the value stays the same across builds while the
     * fully qualified name is unchanged. Moving or renaming the class changes it, and instances
     * serialized before then fail to deserialize.
     */
    private static final long serialVersionUID = DsLocDto.class.getName().hashCode();

    /**
     * 机台位置
     */
    private String posCode;

    /**
     * 机台序列
     */
    private Integer mtrl;

    /**
     * 物料编号
     */
    private String mtrlCode;

    /**
     * 点位编号
     */
    private String pointLoc;

    /**
     * X坐标
     */
    private BigDecimal xPoint;

    /**
     * Y坐标
     */
    private BigDecimal yPoint;

    /**
     * 角度
     */
    private BigDecimal rPoint;

    /**
     * feeder描述
     */
    private String fedDesc;

    /**
     * PGM有几个机台表：
     * 0  R1R2都在(正面)
     * 1  R1或R2在(反面)
     */
    private Integer posType;

    /**
     * 是否跳点：
     * Y  是
     * N  否
     */
    private String isSkip;

    /**
     * 机型code
     */
    private String devCode;

    /**
     * 板子code
     */
    private String boardCode;

    /**
     * 是否有更改
     */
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
     * The lowercase x after "get" lets java.beans.Introspector derive the property name xPoint. A
     * name like getXPoint would yield XPoint instead, because a name whose first two letters are
     * capitals is not decapitalized. The same holds for getyPoint and getrPoint.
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
     * Uses the "get" prefix on a primitive boolean, which the Introspector also accepts, so the
     * property is still exposed as hasChange.
     */
    public boolean getHasChange() {
        return hasChange;
    }

    public void setHasChange(boolean hasChange) {
        this.hasChange = hasChange;
    }
}
