/*
 * Request body for a put-in application: a device code, the list of scanned QR code strings and a
 * specs value are required, and a log code is optional. Fields still null are not written to the
 * JSON.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.bs.wcs.util.BaseApiDto;
import com.renvevex.ims.fa.web.annotation.NotEmpty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZkuSwhPutInApplyReqApiDto extends BaseApiDto implements Serializable
{
    private static final long serialVersionUID = ZkuSwhPutInApplyReqApiDto.class.getName().hashCode();


    @NotEmpty
    @JsonProperty("swh_dev_code")
    private String swhDevCode;
    
    @NotEmpty
    @JsonProperty("qrcode_list")
    private List<String> qrcodeList;


    @NotEmpty
    @JsonProperty("specs_value")
    private String specsValue;
    
    @JsonProperty("log_code")
    private String logCode;

    
    public String getSwhDevCode()
    {
        return swhDevCode;
    }


    public void setSwhDevCode(String swhDevCode)
    {
        this.swhDevCode = swhDevCode;
    }


    public List<String> getQrcodeList()
    {
        return qrcodeList;
    }

    
    public void setQrcodeList(List<String> qrcodeList)
    {
        this.qrcodeList = qrcodeList;
    }

    
    public String getSpecsValue()
    {
        return specsValue;
    }

    
    public void setSpecsValue(String specsValue)
    {
        this.specsValue = specsValue;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
