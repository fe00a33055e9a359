package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义下拉选择型控件属性.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ComboBoxControl {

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
     * 检查值，不能为空
     *
     * @return 检查值
     */
    public String[] items() default {};
}
