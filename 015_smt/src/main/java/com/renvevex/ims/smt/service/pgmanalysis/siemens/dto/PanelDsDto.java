/*
 * Holds a panel row id and an Integer count named icount. Both are plain mutable fields that are
 * null until set.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>Panel Data
 * <b>用法：</b>Panel Data
 * <b>注意：</b>Panel Data
 * </pre>
 */
public class PanelDsDto implements Serializable {

    private static final long serialVersionUID = PanelDsDto.class.getName().hashCode();

    private String oid;

    /**
     * The count is an Integer, not an int, so code doing arithmetic on it must handle null first.
     */
    private Integer icount;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Integer getIcount() {
        return icount;
    }

    public void setIcount(Integer icount) {
        this.icount = icount;
    }
}
