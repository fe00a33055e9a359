/*
 * Serializable holder for one material-to-station entry: material ordinal, station, material code,
 * match measure, feeder type and device code. It is the same data as DsLocDto without the point,
 * offsets, skip flag or change flag.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt.dto;

import java.io.Serializable;

/**
 * 话站物料
 */
public class DsMtrlDto implements Serializable {
    /**
     * Uses the class name's String hash as its serial version, so moving or renaming the class
     * changes it.
     */
    private static final long serialVersionUID = DsMtrlDto.class.getName().hashCode();

    /**
     * 第几种物料
     */
    private Integer mtrl;
    /**
     * 站位
     */
    private String posCode;
    /**
     * 物料编号
     */
    private String mtrlCode;
    /**
     * 匹配度量
     */
    private String fedDesc;
    /**
     * 飞达类型 1标准或2真空
     */
    private Integer posType;
    /**
     * 机台编号
     */
    private String devCode;

    public Integer getMtrl() {
        return mtrl;
    }

    public void setMtrl(Integer mtrl) {
        this.mtrl = mtrl;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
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

    public String getDevCode() {
        return devCode;
    }

    public void setDevCode(String devCode) {
        this.devCode = devCode;
    }
}
