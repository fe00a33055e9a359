/*
 * Runtime-retained annotation for types that carries a list of database types, empty by default,
 * and an integer priority that defaults to 10, so code that inspects annotated classes by
 * reflection can read both values.
 */
package com.renvevex.ims.fa.core.dbinit.annotation;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbMetaData {

    /**
     * 支持的数据库
     * @return
     */
    DatabaseType[] value() default {};

    /**
     * 优先级
     * @return
     */
    int priority() default 10;

}
