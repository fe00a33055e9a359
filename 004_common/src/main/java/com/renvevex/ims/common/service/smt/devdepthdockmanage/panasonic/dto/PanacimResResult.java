/*
 * Jackson-bound result of a PanaCIM response, holding the error code, error text and action code
 * as strings under their JSON key names.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * PanaCIM 应答结果: errorCode 0 成功 / 1 失败, errorText 失败信息, actionCode 动作码
 */
public class PanacimResResult
{

    @JsonProperty("errorCode")
    private String errorCode;

    @JsonProperty("errorText")
    private String errorText;

    @JsonProperty("actionCode")
    private String actionCode;

    /**
     * The code is a String, so success checks must compare text such as "0" rather than numbers;
     * it stays null if the key was absent.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }
}
