/*
 * Serializable holder for one placement point bound to a feeder station. It carries the material
 * ordinal and code, the point label, x/y/angle offsets, feeder type, skip flag and device code,
 * plus a change flag. Accessors copy values in and out with no validation.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 话站位
 */
public class DsLocDto implements Serializable {
    /**
     * The serial version comes from the String hash of the fully qualified class name. It stays
     * stable across field edits but changes if the class is renamed or moved, which breaks reading
     * streams written before.
     */
    private static final long serialVersionUID = DsLocDto.class.getName().hashCode();
    /**
     * 站位
     */
    private String posCode;
    /**
     * 第几种物料
     */
    private Integer mtrl;
    /**
     * 物料编号
     */
    private String mtrlCode;
    /**
     * 点位
     */
    private String pointLoc;
    /**
     * x偏移
     */
    private BigDecimal xPoint;
    /**
     * y偏移
     */
    private BigDecimal yPoint;
    /**
     * 角度偏移
     */
    private BigDecimal rPoint;

    /**
     * 匹配度量
     */
    private String fedDesc;
    /**
     * 飞达类型 1标准或2真空
     */
    private Integer posType;
    /**
     * Y是否跳料
     * */
    private String isSkip;
    /**
     * 机台编号
     */
    private String devCode;

    /**
     * A primitive flag that starts false, unlike the object fields here, which start null. It
     * changes only through setHasChange.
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
     * The accessor spelling keeps a lower-case letter after get/set; tools that derive property
     * names from accessors depend on it, so rename the fields and accessors together.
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
    public boolean getHasChange() {
        return hasChange;
    }

    public void setHasChange(boolean hasChange) {
        this.hasChange = hasChange;
    }
}
