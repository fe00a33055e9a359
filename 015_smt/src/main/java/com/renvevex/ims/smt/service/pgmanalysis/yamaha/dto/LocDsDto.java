/*
 * Serializable data holder that ties a location string to a material code, sub code, position code
 * and integer position type, with one getter and setter per field. No serialVersionUID is
 * declared, so Java derives one from the class structure and any field change alters it.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto;

import java.io.Serializable;

public class LocDsDto implements Serializable {

    private String loc;

    private String mtrlCode;

    private String subCode;

    private String posCode;

    private Integer posType;

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getMtrlCode() {
        return mtrlCode;
    }

    public void setMtrlCode(String mtrlCode) {
        this.mtrlCode = mtrlCode;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public Integer getPosType() {
        return posType;
    }

    public void setPosType(Integer posType) {
        this.posType = posType;
    }
}
