/*
 * Base for verification rules that are not tied to any column: getColumnCode returns an empty
 * string.
 */
package com.renvevex.ims.fa.web.dao.util;

/**
 * 抽象校验规则
 *
 */
public abstract class AbstractVerificationRule implements VerificationRule
{
    
    /**
     * 获取字段代码
     * 
     * @return 字段代码
     */
    @Override
    public String getColumnCode()
    {
        return "";
    }
}
