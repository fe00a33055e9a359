/*
 * Request body for an urgent single take-out: one pallet code sent under the JSON key RID, the
 * same key the batch request uses for its list.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhSingleTakeOutReqApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhSingleTakeOutReqApiDto.class.getName().hashCode();


    /**
     * singleTakeOut sets this from the lpn parameter, while qryStorelocStatus sends it unset, so
     * NON_NULL omits the key there.
     */
    @NotEmpty
    @JsonProperty("RID")
    private String takeOutLpn;


    public String getTakeOutLpn()
    {
        return takeOutLpn;
    }


    public void setTakeOutLpn(String takeOutLpn)
    {
        this.takeOutLpn = takeOutLpn;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
