package com.renvevex.ims.fa.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 组件接口注解，被该注解标记的类将被加入到组件管理中<br/>
 * 
 * <br/>
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME) 
@Documented
public @interface ApiComponent {
	/**
	 * 设置或获取组件编码
	 * @return 组件编码
	 */
	public String value() default "";
}
