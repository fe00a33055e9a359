/*
 * Pairs a new point number with a new machine position in a serializable bean that has only
 * getters and setters; both fields are null until set.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.dto;

import java.io.Serializable;

/**
 * 基元代码配置标准维护
 */
public class DsSeqDto implements Serializable {

    /**
     * Derived from the class name's hash, so it changes if the class is moved or renamed.
     */
    private static final long serialVersionUID = DsSeqDto.class.getName().hashCode();

    /**
     * 新坐标
     */
    private String npointLoc;
    /**
     * 新机台位置
     */
    private String nposId;

    public String getNpointLoc() {
        return npointLoc;
    }

    public void setNpointLoc(String npointLoc) {
        this.npointLoc = npointLoc;
    }

    public String getNposId() {
        return nposId;
    }

    public void setNposId(String nposId) {
        this.nposId = nposId;
    }
}
