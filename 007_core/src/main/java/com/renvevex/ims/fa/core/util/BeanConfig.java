package com.renvevex.ims.fa.core.util;

import java.util.Collection;
import java.util.Set;

public interface BeanConfig {

    /**
     * 系统编号
     */
    public static final String ATTRIBUTE_SYSTEM_CODE = "system_code";

    /**
     * 在自动化DB初始化时需要扫描的包
     *
     * @return 返回 Set<String>
     */
    Set<String> getDbInitPackages();

    /**
     * 服务端相关类装配
     *
     * @return 返回 Collection<BeanDto>
     */
    Collection<BeanDto> getBeanDtos();

    /**
     * 返回 系统标识
     */
    default String getSystemCode() {
        // Empty unless an implementation overrides it with its own system code.
        return "";
    }

}
