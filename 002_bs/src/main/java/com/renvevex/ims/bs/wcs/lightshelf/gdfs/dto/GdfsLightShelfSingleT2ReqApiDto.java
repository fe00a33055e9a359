/*
 * Holds one element of the T2 list, with two string fields written as JSON keys Ce and Co. A field
 * left null is omitted from the JSON.
 */
package com.renvevex.ims.bs.wcs.lightshelf.gdfs.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GdfsLightShelfSingleT2ReqApiDto implements Serializable {

    /**
     * Taken from the class name's hash, so moving or renaming the class changes it.
     */
    private static final long serialVersionUID = GdfsLightShelfSingleT2ReqApiDto.class.getName().hashCode();

    @JsonProperty("Ce")
    private String ce;
    @JsonProperty("Co")
    private String co;

    public String getCe() {
        return ce;
    }

    public void setCe(String ce) {
        this.ce = ce;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
