/*
 * Validation rule for a parameter value, made of a nullability flag, optional numeric bounds, a
 * maximum length and a number of decimal places. toJsonStr serializes the whole rule, and the
 * bounds stay null until set.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ParamRuleDto {
    //非空标志，是：y；否：n，默认为是
    private String nullable = "y";
    //最小值
    private Double minValue = null;
    //最大值
    private Double maxValue = null;
    //最大长度
    private int size = 0;
    //小数位数
    private int precision = 0;

    /**
     * Sets only nullable and size; the bounds start null and precision starts at 0.
     */
    public ParamRuleDto(final String nullable, final int size) {
        this.nullable = nullable;
        this.size = size;
    }

    public String getNullable() {
        return nullable;
    }

    public void setNullable(final String nullable) {
        this.nullable = nullable;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(final Double minValue) {
        this.minValue = minValue;
    }

    /**
     * The Integer overload widens to Double, so 5 becomes 5.0, and null clears the bound.
     */
    public void setMinValue(final Integer minValue) {
        if (minValue != null) {
            this.minValue = minValue.doubleValue();
        } else {
            this.minValue = null;
        }
    }

    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * Takes a primitive, so it always sets a bound; only the Integer overload can clear it with
     * null.
     */
    public void setMaxValue(final double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMaxValue(final Integer maxValue) {
        if (maxValue != null) {
            this.maxValue = maxValue.doubleValue();
        } else {
            this.maxValue = null;
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(final int precision) {
        this.precision = precision;
    }

    /**
     * Serializes this rule through CoreUtils.objectToJson, the same call ParamDto.toJsonStr makes
     * on its rule.
     */
    public String toJsonStr() {
        return CoreUtils.objectToJson(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
