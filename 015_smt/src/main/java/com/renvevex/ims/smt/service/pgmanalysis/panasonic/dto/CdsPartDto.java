/*
 * Serializable holder for one part entry tied to a record idnum, keeping station index, skip mark,
 * part name, reel width, feed pitch and feeder kind. Every value is kept as raw text, so parsing
 * and range checks are left to the code that reads it. The fedDesc field is marked deprecated,
 * while feederType carries the same part-kind description.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto;

import java.io.Serializable;

/**
 * 松下DO机型分析辅助Dto
 */
public class CdsPartDto implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = CdsPartDto.class.getName().hashCode();

    /**
     * idnum号码
     */
    private String idnum;

    /**
     * 站位索引
     */
    private String mtrlIndex;


    /**
     * 跳号
     */
    private String skip;

    /**
     * 部件名
     */
    private String mtrlCode;

    /**
     * 部件宽度
     */
    private String reelWidth;

    /**
     * 部件长度
     */
    private String sendPitch;

    /**
     * 部件种类
     */
    @Deprecated
    private String fedDesc;

    /**
     * FA
     */
    private String fa;

    /**
     * 部件种类
     */
    private String feederType;

    public String getIdnum() {
        return idnum;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public String getMtrlIndex() {
        return mtrlIndex;
    }

    public void setMtrlIndex(String mtrlIndex) {
        this.mtrlIndex = mtrlIndex;
    }

    public String getSkip() {
        return skip;
    }

    public void setSkip(String skip) {
        this.skip = skip;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    /**
     * Width is stored as the text it was set with, for example "8" or "12", so callers that
     * compare or sum widths must parse it themselves.
     */
    public String getReelWidth() {
        return reelWidth;
    }

    public void setReelWidth(String reelWidth) {
        this.reelWidth = reelWidth;
    }

    public String getSendPitch() {
        return sendPitch;
    }

    public void setSendPitch(String sendPitch) {
        this.sendPitch = sendPitch;
    }

    public String getFedDesc() {
        return fedDesc;
    }

    public void setFedDesc(String fedDesc) {
        this.fedDesc = fedDesc;
    }

    public String getFa() {
        return fa;
    }

    public void setFa(String fa) {
        this.fa = fa;
    }

    /**
     * The value is never derived from fedDesc, and fedDesc is never derived from it, so code that
     * sets only one of the two leaves the other null.
     */
    public String getFeederType() {
        return feederType;
    }

    public void setFeederType(String feederType) {
        this.feederType = feederType;
    }
}
