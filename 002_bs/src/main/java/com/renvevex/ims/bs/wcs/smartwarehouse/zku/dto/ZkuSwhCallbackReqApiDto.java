/*
 * Binds the warehouse's put-in or take-out callback: swh_queue_inc names the queued instruction,
 * stat gives its outcome and message gives the reason. request_url and log_code are inherited from
 * BaseApiDto and filled on the receiving side. Writing leaves out null fields, so an unset message
 * is absent from the JSON.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.bs.wcs.util.BaseApiDto;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Put-in or take-out callback for one queued instruction. stat 0 (ZkuSwhApiConstants.CallbackStat)
 * means the instruction ran; any other value carries the reason in message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhCallbackReqApiDto extends BaseApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhCallbackReqApiDto.class.getName().hashCode();


    /**
     * Long key of the queued instruction this callback answers; marked NotEmpty, unlike message.
     */
    @NotEmpty
    @JsonProperty("swh_queue_inc")
    private Long swhQueueInc;

    @NotEmpty
    @JsonProperty("stat")
    private Integer stat;

    /**
     * Only carries content when stat is not 0, and is not marked NotEmpty.
     */
    @JsonProperty("message")
    private String message;


    public Long getSwhQueueInc()
    {
        return swhQueueInc;
    }

    public void setSwhQueueInc(Long swhQueueInc)
    {
        this.swhQueueInc = swhQueueInc;
    }

    public Integer getStat()
    {
        return stat;
    }

    public void setStat(Integer stat)
    {
        this.stat = stat;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
