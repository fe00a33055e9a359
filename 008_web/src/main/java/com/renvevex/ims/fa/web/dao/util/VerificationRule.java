package com.renvevex.ims.fa.web.dao.util;

/**
 * 校验规则<br/>
 * 数据模型在新增、修改、删除行时调用支持该更新类型的规则
 *
 */
public interface VerificationRule
{

    /**
     * 校验
     * 
     * @param event
     *            校验事件
     */
    public void verification(VerificationEventObject event);

    /**
     * 是否支持更新类型
     * 
     * @param updateType
     *            更新类型 insert/update/delete
     * @return 是否支持
     */
    public boolean isSupport(String updateType);

    /**
     * 获取字段代码
     * 
     * @return 字段代码
     */
    public String getColumnCode();
}
