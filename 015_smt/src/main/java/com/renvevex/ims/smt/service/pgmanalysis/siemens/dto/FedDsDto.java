/*
 * Mutable row of the feeder table. It holds a position code, cid, material code, sid, tower,
 * subid, an Integer count and a device code. Setters store values without checks.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>FED表Data
 * <b>用法：</b>FED表Data
 * <b>注意：</b>FED表Data
 * </pre>
 */
public class FedDsDto implements Serializable {

    private static final long serialVersionUID = FedDsDto.class.getName().hashCode();

    private String oid;

    /**
     * The position code is a String, the same type getPosCode and getPosCodeL4 return.
     */
    private String posCode;

    private String cid;

    private String mtrlCode;

    private String sid;

    private String tower;

    private String subid;

    /**
     * The count is an Integer and is null when unset. getPosCode and getPosCodeL4 unbox their
     * count argument, so passing a null from here to them throws NullPointerException.
     */
    private Integer tabCn;

    /**
     * The device code pairs with tabCn in the same way as the two values getTabCn returns.
     */
    private String devCode;


    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTower() {
        return tower;
    }

    public void setTower(String tower) {
        this.tower = tower;
    }

    public String getDevCode() {
        return devCode;
    }

    public void setDevCode(String devCode) {
        this.devCode = devCode;
    }

    public String getSubid() {
        return subid;
    }

    public void setSubid(String subid) {
        this.subid = subid;
    }

    public Integer getTabCn() {
        return tabCn;
    }

    public void setTabCn(Integer tabCn) {
        this.tabCn = tabCn;
    }
}
