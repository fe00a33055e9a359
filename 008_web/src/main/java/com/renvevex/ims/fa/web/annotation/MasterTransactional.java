package com.renvevex.ims.fa.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 主数据源事务<br/>
 * 该注解即{@link Transactional}，事务管理器为masterTransactionManager
 * 
 * <br/>
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional("masterTransactionManager")
public @interface MasterTransactional {

    /** 事务传播方式 */
    @AliasFor(annotation = Transactional.class)
    public Propagation propagation() default Propagation.REQUIRED;

}
