/*
 * Immutable result item whose two values are fixed by the constructor, and whose field-level
 * JsonProperty names make them serialize under the capitalised keys StatusCode and Message.
 */
package com.renvevex.ims.common.service.smt.asmmanage.form;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 回传结果明细(ReturnResultList 中的一项): 消息码及消息
 */
public class ReturnResultForm {

    @JsonProperty("StatusCode")
    private final String statusCode;

    @JsonProperty("Message")
    private final String message;

    public ReturnResultForm(String statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
