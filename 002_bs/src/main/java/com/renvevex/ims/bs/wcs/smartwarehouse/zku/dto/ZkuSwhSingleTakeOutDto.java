/*
 * One entry of a batch take-out list: a pallet's lpn and its swh_queue_inc value, both copied by
 * batchTakeOut from one store-location row.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhSingleTakeOutDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhSingleTakeOutDto.class.getName().hashCode();


    @NotEmpty
    @JsonProperty("lpn")
    private String lpn;

    /**
     * Primitive long, so an unset value is 0, never null, and NON_NULL never drops it from the
     * JSON.
     */
    @NotEmpty
    @JsonProperty("swh_queue_inc")
    private long swhQueueInc;


    public String getLpn()
    {
        return lpn;
    }

    public void setLpn(String lpn)
    {
        this.lpn = lpn;
    }

    public long getSwhQueueInc()
    {
        return swhQueueInc;
    }

    public void setSwhQueueInc(long swhQueueInc)
    {
        this.swhQueueInc = swhQueueInc;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
