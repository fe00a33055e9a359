/*
 * Composed annotation marking a type as a Spring controller with a class-level request mapping, so
 * one annotation replaces both. Its path and method attributes are forwarded to RequestMapping.
 */
package com.renvevex.ims.fa.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 数据请求<br/>
 * 该注解合并了{@link Controller}以及{@link RequestMapping}两个注解
 * 
 * <br/>
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME) 
@Documented
@Controller
@RequestMapping
public @interface DataModel {

    /**
     * Required, as it has no default. The paths go to RequestMapping's attribute of the same name,
     * since AliasFor names no other attribute.
     */
    @AliasFor(annotation = RequestMapping.class)
    public String[] value();

    /**
     * Forwarded to RequestMapping's method, so only POST requests match unless overridden. An
     * empty array lets any method match.
     */
    @AliasFor(annotation = RequestMapping.class)
    public RequestMethod[] method() default {RequestMethod.POST};
    
    /** 是否支持ATT角色数据 */
    public boolean supportAtt() default false;

}
