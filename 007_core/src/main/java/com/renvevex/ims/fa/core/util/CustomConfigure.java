/*
 * Contract for a custom configuration that exposes a unique code and a version string.
 */
package com.renvevex.ims.fa.core.util;

public interface CustomConfigure {

    /**
     * 自定义配置唯一编码，CUSTOM_.....
     */
    String getCode();

    /**
     * 配置版本，用来控制版本的那些东西升级已维护
     */
    String getVersion();
}
