/*
 * Serializable carrier of a request outcome. It is built through one of the constructors, each
 * setting a chosen subset of fields, or through setters. Fields that are not set stay null and
 * code stays 0. Subclasses narrow data to one type by casting in getData.
 */
package com.renvevex.ims.fa.core.util;

import java.io.Serializable;

/**
 * 请求结果统一返回对象. code 为 0 表示成功, 非 0 时 message 为错误信息, stackTrace 为异常堆栈.
 */
public class ResultDto implements Serializable {

    private static final long serialVersionUID = ResultDto.class.getName().hashCode();

    /**
     * 结果码
     */
    private int code;
    /**
     * 结果信息
     */
    private String message;
    /**
     * 异常堆栈信息
     */
    private String stackTrace;
    /**
     * 返回数据
     */
    private Object data;

    /**
     * Gives code 0 with everything else null, which the class comment treats as success.
     */
    public ResultDto() {
    }

    public ResultDto(final int code) {
        this.code = code;
    }

    public ResultDto(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Because (int, String) also exists, passing a String as data picks the message constructor; a
     * String payload needs setData.
     */
    public ResultDto(final int code, final Object data) {
        this.code = code;
        this.data = data;
    }

    /**
     * The error form: data stays null.
     */
    public ResultDto(final int code, final String message, final String stackTrace) {
        this.code = code;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public int getCode() {
        return code;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(final String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Object getData() {
        return data;
    }

    public void setData(final Object data) {
        this.data = data;
    }

}
