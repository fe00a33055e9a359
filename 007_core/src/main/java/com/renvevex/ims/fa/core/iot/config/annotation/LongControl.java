package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义长整型控件属性
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface LongControl {

    /**
     * 控件名称
     *
     * @return 消息标识
     */
    public String msgKey() default "";

    /**
     * 最小值
     *
     * @return 最小值
     */
    public long minValue() default Long.MIN_VALUE;

    /**
     * 最大值
     *
     * @return 最大值
     */
    public long maxValue() default Long.MAX_VALUE;
}
