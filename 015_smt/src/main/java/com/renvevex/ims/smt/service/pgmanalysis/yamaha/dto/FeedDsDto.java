/*
 * Serializable data holder for one material placement record: material part code, device code,
 * position number, sub code, position, material sequence and an integer position type. It is a
 * plain bean with one getter and setter per field and does no validation or conversion.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto;

import java.io.Serializable;

public class FeedDsDto implements Serializable {

    /**
     * The value is derived from the hash of the fully qualified class name, so it stays fixed
     * across builds. It changes if the class is renamed or moved, and instances serialized before
     * such a change will then fail to deserialize.
     */
    private static final long serialVersionUID = FeedDsDto.class.getName().hashCode();
    /**
     * 料部品代码
     */
    private String mtrlCode;
    /**
     * 设备代码
     */
    private String devCode;
    /**
     * 位置编号
     */
    private String posCode;
    private String subCode;
    /**
     * 位置
     */
    private String pos;
    private String mtrlSeq;
    private Integer posType;

    public Integer getPosType() {
        return posType;
    }

    public void setPosType(Integer posType) {
        this.posType = posType;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    public String getDevCode() {
        return devCode;
    }

    public void setDevCode(String devCode) {
        this.devCode = devCode;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getMtrlSeq() {
        return mtrlSeq;
    }

    public void setMtrlSeq(String mtrlSeq) {
        this.mtrlSeq = mtrlSeq;
    }
}
