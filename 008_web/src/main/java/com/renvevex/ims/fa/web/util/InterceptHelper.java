/*
 * Keeps two registries of interceptors keyed by lowercased model code, so registration and lookup
 * ignore case. Registering a second check-data interceptor for a code fails with
 * BeanDefinitionStoreException. The DAO registry simply keeps the latest one. Lookups return null
 * when nothing is registered for a code.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.web.intercept.CheckDataIntercept;
import com.renvevex.ims.fa.web.intercept.DaoHelperIntercept;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanDefinitionStoreException;

/**
 *
 * 拦截器管理方法类
 *
 *
 */
public class InterceptHelper {

    private Map<String, CheckDataIntercept> checkDataIntercepts = new ConcurrentHashMap<>();
    private Map<String, DaoHelperIntercept> daoHelperIntercepts = new ConcurrentHashMap<>();

    /**
     *
     * 注册检查数据拦截器
     *
     */
    public void registerCheckDataInspector(final CheckDataIntercept intercept) {
        String modelCode = intercept.getModelCode().toLowerCase();
        if (checkDataIntercepts.containsKey(modelCode)) {
            throw new BeanDefinitionStoreException(String.format("Model code: %s interceptor registered.", modelCode));
        }
        checkDataIntercepts.put(modelCode, intercept);
    }

    /**
     *
     * 获取检查数据拦截器
     *
     */
    public CheckDataIntercept getCheckDataIntercept(final String modelCode) {
        return checkDataIntercepts.get(modelCode.toLowerCase());
    }

    /**
     *
     * 注册DaoHelper 数据拦截器
     *
     */
    public void registerDaoInspector(final DaoHelperIntercept intercept) {
        // No duplicate check here: a later registration for the same code replaces the earlier
        // one.
        daoHelperIntercepts.put(intercept.getModelCode().toLowerCase(), intercept);
    }

    /**
     *
     * 获取DaoHelper数据拦截器
     *
     */
    public DaoHelperIntercept getDaoDataIntercept(final String modelCode) {
        return daoHelperIntercepts.get(modelCode.toLowerCase());
    }

}
