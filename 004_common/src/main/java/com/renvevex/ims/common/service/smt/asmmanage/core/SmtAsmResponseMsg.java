package com.renvevex.ims.common.service.smt.asmmanage.core;

/**
 * API 调用响应消息对象
 */
public interface SmtAsmResponseMsg
{
}
