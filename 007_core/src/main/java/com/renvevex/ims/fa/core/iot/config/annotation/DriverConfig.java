package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注一个类是IoT驱动的配置类.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DriverConfig {

    /**
     * 配置信息总共显示多少列
     *
     * @return 显示的列数
     */
    public int column() default 1;

}
