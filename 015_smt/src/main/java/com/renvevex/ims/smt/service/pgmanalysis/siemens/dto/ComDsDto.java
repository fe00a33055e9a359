/*
 * Serializable pair of string fields, oid and csrd, with plain accessors. Both start null and are
 * stored exactly as given.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>推荐捆数区Data
 * <b>用法：</b>推荐捆数区Data
 * <b>注意：</b>推荐捆数区Data
 * </pre>
 */
public class ComDsDto implements Serializable {

    /**
     * The UID is derived from the class name hash, so renaming the class changes it.
     */
    private static final long serialVersionUID = ComDsDto.class.getName().hashCode();

    private String oid;
    private String csrd;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getCsrd() {
        return csrd;
    }

    public void setCsrd(String csrd) {
        this.csrd = csrd;
    }
}
