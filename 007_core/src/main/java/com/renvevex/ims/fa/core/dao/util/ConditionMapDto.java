/*
 * Immutable pair of two column codes, a reel column code and a column code, both fixed at
 * construction with no null checks and printed field by field in multi-line form by toString.
 */
package com.renvevex.ims.fa.core.dao.util;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ConditionMapDto {

    private final String reelColumnCode;
    private final String columnCode;

    public ConditionMapDto(String reelColumnCode, String columnCode) {
        this.reelColumnCode = reelColumnCode;
        this.columnCode = columnCode;
    }

    public String getReelColumnCode() {
        return reelColumnCode;
    }

    public String getColumnCode() {
        return columnCode;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
