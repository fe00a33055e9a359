/*
 * Base for Spring-managed factories that each build a parser per machine type for one processing
 * scheme code. After injection, register adds the bean to ProSchFactoryRegister under the code
 * from getProSchCode.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.web.util.AppBeanContext;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 加工方案解析引擎抽象工厂
 */
public abstract class AbstractProSchFactory {

    @Autowired
    private ProSchFactoryRegister proSchFactoryRegister;

    @Autowired
    protected AppBeanContext appBeanContext;

    /**
     * 加工方案代码
     */
    protected abstract String getProSchCode();

    @PostConstruct
    public void register() {
        proSchFactoryRegister.register(this);
    }

    /**
     * 根据机台类型，创建相应的解析引擎
     */
    public abstract AbstractPgmAnalysis getPgmParser(String machineType);

}
