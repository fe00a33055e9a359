package com.renvevex.ims.common.service.smt.asmmanage.core;

/**
 * SMT API 业务
 */
public interface SmtAsmProcessor
{
    /**
     * 获取apiName
     * @return
     */
    public String getProcApiName();

    /**
     * 添加接口调用数据
     * 在该接口的调用数据处理前进行
     *
     * @param x 处理参数
     */
    public void addSmtIdata(SmtAsmProcessorParam x);

    /**
     * 更新接口调用结果
     * 在该接口的调用数据处理后进行
     *
     * @param x 处理参数
     */
    public void updateSmtIdata(SmtAsmProcessorParam x);

    /**
     * 业务处理
     *
     * @param x 处理参数
     */
    public SmtAsmResponseMsg processLogic(SmtAsmProcessorParam x);
}
