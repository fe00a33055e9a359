/*
 * Registers Spring bean definitions during container startup from a list of bean descriptors
 * supplied by a configuration class. The class is loaded by reflection from the app.className
 * property, or from DEFAULT_APP_CLASSNAME when that property is empty. Descriptors are filtered
 * against the comma-separated system.services list. Classes marked ApiComponent first pass through
 * checkApiComponent and are registered under their fully qualified class name. Any failure,
 * including a rejected annotation, stops startup as a SystemException, and postProcessBeanFactory
 * adds nothing.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ApplicationPropertiesUtils;
import com.renvevex.ims.fa.core.util.BeanConfig;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.Transactional;

/**
 * spring动态注入类,用于注入不同组件使用,该类只在spring初始化的时候进行调用
 * 目前该类只支持registryBeanDefinition,不支持postProcessBeanFactory
 */
@Configuration
public class BeanRegistry implements BeanDefinitionRegistryPostProcessor {
    /**
     * 应用配置类名,参数格式app.className=xxxxxxx的格式
     */
    public static final String DEFAULT_APP_CLASSNAME="com.renvevex.ims.server.util.ServerRun";
    /**
     * Names the BeanConfig implementation to instantiate; an absent or empty value falls back to
     * DEFAULT_APP_CLASSNAME.
     */
    public static final String APP_CLASSNAME_KEY="app.className";
    /**
     * Comma-separated system codes; the split does not trim, so "A, B" yields " B", which will not
     * match a system_code of "B".
     */
    public static final String SYSTEM_SERVICE_KEY="system.services";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 注入逻辑流程
     */
    @Override
    public void postProcessBeanDefinitionRegistry(final BeanDefinitionRegistry registry) throws BeansException {
        String value= ApplicationPropertiesUtils.getString(APP_CLASSNAME_KEY);
        String className=StringUtils.isNotEmpty(value)?value:DEFAULT_APP_CLASSNAME;
        value=ApplicationPropertiesUtils.getString(SYSTEM_SERVICE_KEY);
        // An empty or missing property gives a zero-length array, which the first test below
        // treats as "register everything".
        String[] enableServices=StringUtils.isNotEmpty(value)?value.split(","):new String[0];

        try{
            // Needs an accessible no-argument constructor. An unknown class, a missing constructor
            // or a class that is not a BeanConfig all land in the catch below.
            BeanConfig beanConfig=(BeanConfig)Class.forName(className).getDeclaredConstructor().newInstance();
            //按配置的bean信息进行注入
            beanConfig.getBeanDtos().forEach(beanDto->{
                // A null system_code attribute becomes "", which always qualifies for
                // registration; any other value is compared through its toString().
                String systemCode=beanDto.getAttribute("system_code")!=null?beanDto.getAttribute("system_code").toString():"";
                // Only GrantHelper types carrying a system code outside the list are skipped. For
                // example, with enableServices {"A","B"} and system_code "C", a GrantHelper
                // subclass is left out, while any other class is still registered.
                boolean isRegister=(
                        (enableServices.length==0) //如果不启用本参数，采用全部进行注入。
                        ||StringUtils.isEmpty(systemCode)//如果系统编号为空，则进行注入
                        ||ArrayUtils.contains(enableServices,systemCode)//服务存在于启用系统服务
                        ||(!GrantHelper.class.isAssignableFrom(beanDto.getBeanClass())) //不是普通的服务
                );
                if(isRegister){
                    checkApiComponent(beanDto.getBeanClass());//判断是否为apiComponet是否注有限制的注解
                    // ApiComponent beans take the fully qualified class name as bean name,
                    // ignoring the descriptor's own bean name.
                    String beanName=beanDto.getBeanClass().isAnnotationPresent(ApiComponent.class)?beanDto.getBeanClass().getName():beanDto.getBeanName();
                    logger.info(String.format("'%s' of type: '%s'", beanName, beanDto.getBeanClass().getName()));//日志输出定义的bean的信息
                    BeanDefinitionBuilder beanBuilder = BeanDefinitionBuilder.genericBeanDefinition(beanDto.getBeanClass());
                    // The definition carries only the bean class; every other setting keeps the
                    // BeanDefinitionBuilder defaults.
                    registry.registerBeanDefinition(beanName, beanBuilder.getRawBeanDefinition());
                }
            });
        }catch (Exception e){
            // Also catches the SystemException thrown by checkApiComponent and rewraps it with the
            // same message.
            throw new SystemException(e.getMessage(),e);
        }
    }

    @Override
    public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) throws BeansException {
        //do nothing...
    }

    /**
     * 检查ApiComponent类及其父类的非静态方法是否带有不允许的注解
     * @param aClass 待检查的类
     */
    private void checkApiComponent(final Class<?> aClass){
        // Classes without ApiComponent pass unchecked.
        if(aClass.isAnnotationPresent(ApiComponent.class)){
            List<Method> beanMethods=new ArrayList<>(16);
            beanMethods.addAll(Arrays.asList(aClass.getDeclaredMethods()));
            Class<?> superClass=aClass.getSuperclass();
            // Walks the superclass chain up to Object; interfaces are not visited, so their
            // default methods are not checked.
            while(superClass!=null){
                beanMethods.addAll(Arrays.asList(superClass.getDeclaredMethods()));//包含父类中声明的方法
                superClass=superClass.getSuperclass();
            }
            beanMethods.forEach(method->{
                // Static methods are exempt. On one method, MasterTransactional is reported before
                // Transactional, which is reported before Resource, and the first offending method
                // in list order ends the check.
                if(!Modifier.isStatic(method.getModifiers())){
                    if(method.isAnnotationPresent(MasterTransactional.class)){
                        throw new SystemException(String.format("Method '%s' of class '%s' does not allow '%s' annotation.",method.getName(),aClass.getName(),MasterTransactional.class.getSimpleName()));
                    }else if(method.isAnnotationPresent(Transactional.class)){
                        throw new SystemException(String.format("Method '%s' of class '%s' does not allow '%s' annotation.",method.getName(),aClass.getName(),Transactional.class.getSimpleName()));
                    }else if(method.isAnnotationPresent(Resource.class)){
                        throw new SystemException(String.format("Method '%s' of class '%s' does not allow '%s' annotation.",method.getName(),aClass.getName(),Resource.class.getSimpleName()));
                    }
                }
            });
        }
    }
}
