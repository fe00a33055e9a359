/*
 * An entry type for the T1 list that declares no instance fields, only the Serializable id and a
 * reflective toString.
 */
package com.renvevex.ims.bs.wcs.lightshelf.gdfs.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Entry of the "T1" list of GdfsLightShelfDetailReqApiDto. Nothing builds or reads a T1 entry yet,
 * so it carries no fields of its own.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GdfsLightShelfSingleT1ReqApiDto implements Serializable {

    /**
     * Follows the same class-name hash rule as the other DTOs, so renaming or moving the class
     * changes the id.
     */
    private static final long serialVersionUID = GdfsLightShelfSingleT1ReqApiDto.class.getName().hashCode();

    @Override
    public String toString() {
        // With no instance fields, the multi-line output holds only the class name and identity
        // hash code followed by empty brackets.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
