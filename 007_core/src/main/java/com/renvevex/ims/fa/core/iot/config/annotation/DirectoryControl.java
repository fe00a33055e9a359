package com.renvevex.ims.fa.core.iot.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义文件夹性控件属性.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DirectoryControl {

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
     * 文件最大长度
     *
     * @return 文件最大长度
     */
    public int maxSize() default 128;

    /**
     * 是否检查文件存在
     *
     * @return 是否检查
     */
    public boolean exists() default false;
}
