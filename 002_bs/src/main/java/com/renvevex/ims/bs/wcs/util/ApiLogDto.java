/*
 * Pairs a request object with its response object, so both are serialized as one JSON record under
 * request_data and response_data.
 */
package com.renvevex.ims.bs.wcs.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One logged device call: the request and the response written side by side as JSON.
 */
public class ApiLogDto implements Serializable
{
    private static final long serialVersionUID = ApiLogDto.class.getName().hashCode();

    @JsonProperty("request_data")
    private Object requestData;

    @JsonProperty("response_data")
    private Object responseData;

    /**
     * Both values are set only here and there are no setters. Java serialization of the pair works
     * only if both stored objects are themselves Serializable.
     */
    public ApiLogDto(Object requestData, Object responseData)
    {
        this.requestData = requestData;
        this.responseData = responseData;
    }

    public Object getRequestData()
    {
        return requestData;
    }

    public Object getResponseData()
    {
        return responseData;
    }
}
