/*
 * Request body that places a pallet, identified by lpn, at a position in a storage device: device
 * code, area, device layer, location number and location layer. Each field maps to a snake_case
 * JSON key, and the common base fields come from BaseApiDto. All six fields carry @NotEmpty, and
 * NON_NULL drops any field still null from the JSON.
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
public class ZkuSwhMoveReqApiDto extends BaseApiDto implements Serializable
{
    /**
     * Derived from the class name's hash, so it changes only if the class is renamed or moved to
     * another package.
     */
    private static final long serialVersionUID = ZkuSwhMoveReqApiDto.class.getName().hashCode();


    @NotEmpty
    @JsonProperty("lpn")
    private String lpn;

    @JsonProperty("swh_dev_code")
    @NotEmpty
    private String swhDevCode;

    @JsonProperty("swh_area")
    @NotEmpty
    private String swhArea;

    /**
     * The three position fields are boxed Integers, so an unset one stays null and is omitted from
     * the JSON rather than sent as 0.
     */
    @JsonProperty("swh_devlayer_no")
    @NotEmpty
    private Integer swhDevlayerNo;

    /**
     * Location number and location layer together with swh_devlayer_no give the position inside
     * the area named by swh_area.
     */
    @JsonProperty("swh_loc_no")
    @NotEmpty
    private Integer swhLocNo;

    @JsonProperty("swh_loc_layer")
    @NotEmpty
    private Integer swhLocLayer;


    public String getLpn()
    {
        return lpn;
    }

    public void setLpn(String lpn)
    {
        this.lpn = lpn;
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
