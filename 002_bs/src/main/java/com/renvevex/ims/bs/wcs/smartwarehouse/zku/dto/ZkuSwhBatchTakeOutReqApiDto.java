/*
 * Request body for a batch take-out call: a list of per-pallet entries sent under the JSON key
 * RID, with null fields left out of the JSON.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhBatchTakeOutReqApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhBatchTakeOutReqApiDto.class.getName().hashCode();


    @NotEmpty
    @JsonProperty("RID")
    private List<ZkuSwhSingleTakeOutDto> takeOutLpnList;

    public List<ZkuSwhSingleTakeOutDto> getTakeOutLpnList()
    {
        return takeOutLpnList;
    }

    public void setTakeOutLpnList(List<ZkuSwhSingleTakeOutDto> takeOutLpnList)
    {
        this.takeOutLpnList = takeOutLpnList;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
