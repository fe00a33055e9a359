/*
 * Maps one material to its feeder slot: material code, new machine position, the original position
 * code such as R1-1, a track number and a feeder description. It is a serializable bean with
 * getters and setters only. nposId and posCode are independent Strings, and nothing here derives
 * one from the other.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.dto;

import java.io.Serializable;

/**
 * 基元代码配置标准维护
 */
public class DsSlotDto implements Serializable {

    /**
     * Taken from the class name's hashCode, so it stays fixed while the class keeps its fully
     * qualified name.
     */
    private static final long serialVersionUID = DsSlotDto.class.getName().hashCode();


    /**
     * 物料code
     */
    private String mtrlCode;

    /**
     * 新机台位置
     */
    private String nposId;

    /**
     * 机台位置 R1-1 R2-8
     */
    private String posCode;

    /**
     * 机台R1 R2  R3 R4
     */
    private Integer track;

    /**
     * Feeder Description
     */
    private String fedDesc;

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    public String getNposId() {
        return nposId;
    }

    public void setNposId(String nposId) {
        this.nposId = nposId;
    }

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

    public String getFedDesc() {
        return fedDesc;
    }

    public void setFedDesc(String fedDesc) {
        this.fedDesc = fedDesc;
    }
}
