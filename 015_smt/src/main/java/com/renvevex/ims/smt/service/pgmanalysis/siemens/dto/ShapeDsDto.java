/*
 * Pairs an oid with a fedDesc string for one shape-table row. Both are plain mutable fields with
 * no checks.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>shape data 表数据
 * <b>用法：</b>shape data 表数据
 * <b>注意：</b>shape data 表数据
 * </pre>
 */
public class ShapeDsDto implements Serializable {

    /**
     * The UID comes from the class name hash, so renaming or moving the class changes it.
     */
    private static final long serialVersionUID = ShapeDsDto.class.getName().hashCode();

    private String oid;

    private String fedDesc;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getFedDesc() {
        return fedDesc;
    }

    public void setFedDesc(String fedDesc) {
        this.fedDesc = fedDesc;
    }
}
