package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义布尔型控件属性
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BoolControl {

    /**
     * 控件名称
     *
     * @return 消息标识
     */
    public String msgKey() default "";

}
