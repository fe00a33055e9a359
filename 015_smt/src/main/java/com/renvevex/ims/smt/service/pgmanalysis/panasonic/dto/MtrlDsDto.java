/*
 * Carries one pad-file entry: the position code taken before the first P, the part code, and the
 * polarity character. PanasonicDoAiAnalysis.analysisPadFile fills it, and afterParseAtts later
 * copies mtrl_code and pole_value from it onto placement rows whose pos_code equals posCode.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto;

import java.io.Serializable;

/**
 * 松下pad文件分析辅助DTO
 */
public class MtrlDsDto implements Serializable {
    /**
     * 序列id
     */
    private static final long serialVersionUID = MtrlDsDto.class.getName().hashCode();

    /**
     * 站位号码
     */
    private String posCode;


    /**
     * 部件名
     */
    private String mtrlCode;

    /**
     * 极性值
     */
    private String zfj;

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

    /**
     * Holds an empty string, not null, when the last character of the part text is not a
     * configured polarity value.
     */
    public String getZfj() {
        return zfj;
    }

    public void setZfj(String zfj) {
        this.zfj = zfj;
    }
}
