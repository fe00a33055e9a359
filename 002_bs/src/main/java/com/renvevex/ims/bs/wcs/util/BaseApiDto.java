/*
 * Base for device request DTOs such as ZkuSwhCallbackReqApiDto; it adds two server-side fields,
 * and NON_NULL keeps them out of the JSON while they are unset.
 */
package com.renvevex.ims.bs.wcs.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Fields the receiving controllers fill on every device request they accept: the path the request
 * came in on and the log key of the call. Neither is expected from the device.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseApiDto implements Serializable
{
    private static final long serialVersionUID = BaseApiDto.class.getName().hashCode();

    @JsonProperty("request_url")
    private String requestUrl;

    /**
     * Key that links the request to its log record; it stays null, and so is not written, until
     * the receiving side sets it.
     */
    @JsonProperty("log_code")
    private String logCode;

    public String getRequestUrl()
    {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl)
    {
        this.requestUrl = requestUrl;
    }

    public String getLogCode()
    {
        return logCode;
    }

    public void setLogCode(String logCode)
    {
        this.logCode = logCode;
    }
}
