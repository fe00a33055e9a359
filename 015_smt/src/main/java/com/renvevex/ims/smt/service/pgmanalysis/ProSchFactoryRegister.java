/*
 * Maps each processing scheme code to its factory. A second factory with the same code replaces
 * the first, and an unknown code returns null.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 加工方案解析工厂注册器，按加工方案代码保存对应工厂
 */
public class ProSchFactoryRegister {

    private Map<String, AbstractProSchFactory> map = new ConcurrentHashMap<>();

    public <T extends AbstractProSchFactory> void register(T t) {
        map.put(t.getProSchCode(), t);
    }

    public AbstractProSchFactory getProSchFactory(String proSchCode) {
        return map.get(proSchCode);
    }

}
