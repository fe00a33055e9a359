/*
 * Unchecked exception that carries a message code alongside its text; the code is fixed in the
 * constructor and read back through getCode.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core;

/**
 * 上料机接口业务异常, 带消息码(AsmConstants.AsmMsgCode), 回传结果时取其消息码
 */
public class SmtAsmException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * 消息码
     */
    private final String code;

    public SmtAsmException(String code, String message)
    {
        super(message);
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
