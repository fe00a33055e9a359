/*
 * Holds one material row for a machine table as a serializable bean: an ordering number mtrl,
 * machine position, material code, package type, feeder size, pitch and description, table-side
 * type and device code. Size and pitch are kept as Strings, so no numeric parsing or unit check
 * happens here. It has only getters and setters, every field is a nullable reference, and there is
 * no equals or hashCode, so instances compare by identity.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.dto;

import java.io.Serializable;

/**
 * IPC标准维护,初始化传入到PGM文件
 */
public class DsMtrlDto implements Serializable {

    /**
     * Taken from the class name's hash, so it changes only if the class is renamed or moved;
     * serialized copies made before such a change then fail to deserialize.
     */
    private static final long serialVersionUID = DsMtrlDto.class.getName().hashCode();

    /**
     * 序号 排序用
     */
    private Integer mtrl;

    /**
     * 机台位置
     */
    private String posCode;

    /**
     * 物料编号
     */
    private String mtrlCode;

    /**
     * Pack type
     */
    private String packageType;

    /**
     * Feeder Size
     */
    private String reelWidth;

    /**
     * Feeder Pitch
     */
    private String sendPitch;

    /**
     * Feeder Description
     */
    private String fedDesc;

    /**
     * PGM有几个机台表：
     * 0  R1R2都在(正面)
     * 1  R1或R2在(反面)
     */
    private Integer posType;

    /**
     * 机型code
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

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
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

    /**
     * The reel width and pitch accessors come after the others, but each maps one-to-one to its
     * field. Member order affects neither serialization nor the bean property names.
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
}
