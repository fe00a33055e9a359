/*
 * Adds a log code, carried under the JSON key log_code, to the shared result object; NON_NULL
 * leaves it out of the JSON while it is null, and toString prints every field by reflection on
 * several lines.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.util.ResultDto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuResultDto extends ResultDto
{
    /**
     * String.hashCode is fixed by the language, so this value stays the same for as long as the
     * fully qualified class name does.
     */
    private static final long serialVersionUID = ZkuResultDto.class.getName().hashCode();


    @JsonProperty("log_code")
    private String logCode;

    public String getLogCode()
    {
        return logCode;
    }

    public void setLogCode(String logCode)
    {
        this.logCode = logCode;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
