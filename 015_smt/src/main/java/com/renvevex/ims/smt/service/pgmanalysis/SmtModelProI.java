package com.renvevex.ims.smt.service.pgmanalysis;

/**
 * 获取对应文件注册的方案型号
 */
public interface SmtModelProI {
    /**
     * 获取方案代码以方便注册到 解析工厂中
     * */
    String getSmtModelPro();
}
