package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义文本型控件属性
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TextControl {

    /**
     * 控件名称
     *
     * @return 消息标识，可使用国际化总码表的 key。
     */
    public String msgKey() default "";

    /**
     * 是否必须输入
     *
     * @return 是否必须输入
     */
    public boolean required() default false;

    /**
     * 最大字节长度，0代表不做检查
     *
     * @return 最大长度，0代表不对此进行检查
     */
    public int maxSize() default 0;
}
