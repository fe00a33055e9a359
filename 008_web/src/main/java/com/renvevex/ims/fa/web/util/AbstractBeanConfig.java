/*
 * Collects database init package names and bean descriptors, both from its own add calls and from
 * other BeanConfig instances. Both are kept in insertion-ordered maps keyed by name, so a later
 * entry with the same name replaces the value without moving its position. Bean descriptors are
 * accepted only in web run mode, while init packages are gathered in any mode.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.BeanConfig;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.RunModeUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Bean配置抽象类.
 */
public class AbstractBeanConfig implements BeanConfig {

    /** 数据库初始包. */
    final Map<String, String> dbInitPackages = new LinkedHashMap<>();

    /** Bean DTO. */
    final Map<String, BeanDto> beanDtos = new LinkedHashMap<>();

    @Override
    public Set<String> getDbInitPackages() {
        // Returns the map's live key view in first-added order; the values merely repeat the keys,
        // so the map acts as an ordered set.
        return dbInitPackages.keySet();
    }

    /**
     * 添加数据库初始包.
     * @param packageName 包名
     */
    protected void addDbInitPackage(final String packageName) {
        // Null or empty names are skipped, and a repeated name collapses into its existing entry.
        if (StringUtils.isNotEmpty(packageName)) {
            dbInitPackages.put(packageName, packageName);
        }
    }

    /**
     * Outside web mode the descriptor is dropped. In web mode it is stored first and then stamped
     * with system_code, but only when getSystemCode() is non-empty; the map holds the same object,
     * so the stamp is visible through getBeanDtos().
     */
    public void add(final BeanDto beanDto) {
        if (RunModeUtils.isWebMode()) {
            // 仅在Web模式下添加Bean
            beanDtos.put(beanDto.getBeanName(), beanDto);
            if (StringUtils.isNotEmpty(getSystemCode())) {
                beanDto.setAttribute("system_code", getSystemCode());
            }
        }
    }

    /**
     * Descriptors merged here are not stamped with this config's system code, unlike those added
     * through add(BeanDto).
     */
    public void add(final BeanConfig beanConfig) {
        // 初始包
        for (String s : beanConfig.getDbInitPackages()) {
            addDbInitPackage(s);
        }
        // Web模式下合并Bean
        if (RunModeUtils.isWebMode()) {
            for (BeanDto beanDto : beanConfig.getBeanDtos()) {
                beanDtos.put(beanDto.getBeanName(), beanDto);
            }
        }
    }

    @Override
    public Collection<BeanDto> getBeanDtos() {
        return beanDtos.values();
    }
}
