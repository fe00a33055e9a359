/*
 * Holds a JSON request body with two lists, written under the keys T1 and T2. Because of NON_NULL,
 * a list left null is left out of the JSON entirely.
 */
package com.renvevex.ims.bs.wcs.lightshelf.gdfs.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GdfsLightShelfDetailReqApiDto implements Serializable {

    /**
     * Derived from the class name's hash, so it stays the same only while the fully qualified name
     * does. Renaming or moving the class changes it.
     */
    private static final long serialVersionUID = GdfsLightShelfDetailReqApiDto.class.getName().hashCode();

    @JsonProperty("T1")
    private List<GdfsLightShelfSingleT1ReqApiDto> t1List;
    @JsonProperty("T2")
    private List<GdfsLightShelfSingleT2ReqApiDto> t2List;

    public List<GdfsLightShelfSingleT1ReqApiDto> getT1List() {
        return t1List;
    }

    public void setT1List(List<GdfsLightShelfSingleT1ReqApiDto> t1List) {
        this.t1List = t1List;
    }

    public List<GdfsLightShelfSingleT2ReqApiDto> getT2List() {
        return t2List;
    }

    public void setT2List(List<GdfsLightShelfSingleT2ReqApiDto> t2List) {
        this.t2List = t2List;
    }

    @Override
    public String toString() {
        // Reflection prints every field, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
