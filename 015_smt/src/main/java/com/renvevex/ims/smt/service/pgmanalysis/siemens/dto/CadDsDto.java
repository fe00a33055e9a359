/*
 * Mutable, serializable row of the CAD table. It holds ids for the row, sub-board and location, a
 * point-location string, three BigDecimal values named x, y and r, a cid, a skip flag and a
 * material code. The accessors store and return values unchanged, with no checks, so any field may
 * be null.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * <pre>
 * <b>描述：</b>CAD表数据位Data
 * <b>用法：</b>CAD表数据位Data
 * <b>注意：</b>CAD表数据位Data
 * </pre>
 */
public class CadDsDto implements Serializable {

    /**
     * The UID is the hash of the fully qualified class name. Moving or renaming the class changes
     * it, and earlier serialized instances then fail to deserialize.
     */
    private static final long serialVersionUID = CadDsDto.class.getName().hashCode();

    private String oid;

    private String subCode;

    private String locid;

    private String pointLoc;

    private BigDecimal xPoint;

    private BigDecimal yPoint;

    private BigDecimal rPoint;

    private String cid;

    /**
     * The skip flag is a String, not a boolean, so it has no default and stays null until set.
     */
    private String isSkip;

    private String mtrlCode;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public String getPointLoc() {
        return pointLoc;
    }

    public void setPointLoc(String pointLoc) {
        this.pointLoc = pointLoc;
    }

    /**
     * The accessor uses a lower-case x. Bean tools derive the property name xPoint from getxPoint,
     * so renaming it to getXPoint would change the name they expose.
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

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getIsSkip() {
        return isSkip;
    }

    public void setIsSkip(String isSkip) {
        this.isSkip = isSkip;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }
}
