/*
 * Request body for a report from a storage device: a numeric report type and the device code are
 * required, while area, device layer, location number and location layer are optional and name a
 * position. NON_NULL leaves any unset position field out of the JSON, so a report that names only
 * the device sends just type and swh_dev_code plus the base fields.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.bs.wcs.util.BaseApiDto;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhReportReqApiDto extends BaseApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhReportReqApiDto.class.getName().hashCode();


    /**
     * Boxed Integer, so a missing type stays null instead of defaulting to 0; the values it may
     * take are not defined in this class.
     */
    @JsonProperty("type")
    @NotEmpty
    private Integer type;

    @JsonProperty("swh_dev_code")
    @NotEmpty
    private String swhDevCode;

    @JsonProperty("swh_area")
    private String swhArea;

    @JsonProperty("swh_devlayer_no")
    private Integer swhDevlayerNo;

    @JsonProperty("swh_loc_no")
    private Integer swhLocNo;

    @JsonProperty("swh_loc_layer")
    private Integer swhLocLayer;


    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public String getSwhDevCode()
    {
        return swhDevCode;
    }

    public void setSwhDevCode(String swhDevCode)
    {
        this.swhDevCode = swhDevCode;
    }

    public String getSwhArea()
    {
        return swhArea;
    }

    public void setSwhArea(String swhArea)
    {
        this.swhArea = swhArea;
    }

    public Integer getSwhDevlayerNo()
    {
        return swhDevlayerNo;
    }

    public void setSwhDevlayerNo(Integer swhDevlayerNo)
    {
        this.swhDevlayerNo = swhDevlayerNo;
    }

    public Integer getSwhLocNo()
    {
        return swhLocNo;
    }

    public void setSwhLocNo(Integer swhLocNo)
    {
        this.swhLocNo = swhLocNo;
    }

    public Integer getSwhLocLayer()
    {
        return swhLocLayer;
    }

    public void setSwhLocLayer(Integer swhLocLayer)
    {
        this.swhLocLayer = swhLocLayer;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
