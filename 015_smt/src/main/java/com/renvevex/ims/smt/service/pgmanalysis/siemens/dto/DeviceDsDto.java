/*
 * Holds one device-table row: the device code as written in the program, the resolved device code
 * and an Integer count. These mirror the two values getTabCn returns. getTabCn gives its count as
 * text, so the count must be parsed before setTabCn.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>DEVICE表DATA
 * <b>用法：</b>DEVICE表DATA
 * <b>注意：</b>DEVICE表DATA
 * </pre>
 */
public class DeviceDsDto implements Serializable {

    private static final long serialVersionUID = DeviceDsDto.class.getName().hashCode();

    private String oid;

    private String proDevCode;

    private String devCode;

    /**
     * The count is an Integer, so it stays null when unset, unlike getTabCn, which substitutes 0.
     */
    private Integer tabCn;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getDevCode() {
        return devCode;
    }

    public void setDevCode(String devCode) {
        this.devCode = devCode;
    }

    public String getProDevCode() {
        return proDevCode;
    }

    public void setProDevCode(String proDevCode) {
        this.proDevCode = proDevCode;
    }

    public Integer getTabCn() {
        return tabCn;
    }

    public void setTabCn(Integer tabCn) {
        this.tabCn = tabCn;
    }
}
