/*
 * Checks that WmsRun's bean list contains every controller, data model and check-data intercept
 * found by scanning the wms, pdademo and wms intercept packages. It also checks that every
 * @Autowired field typed from the wms or pdademo packages can be filled by some registered bean.
 * The bean classes are collected once and used for both checks.
 */
package com.renvevex.ims.wms.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.web.bind.annotation.RestController;

/**
 * wms 系统的Bean配置: 本系统的界面(控制器、数据模型)和 wms 数据检查拦截都已注册, 它们注入的本系统服务也都已注册
 */
class WmsRunTest {

    @Test
    void registersEveryScreenAndEveryWmsBeanTheyInject() throws ClassNotFoundException {
        RunModeUtils.initialize(new String[0], true, true);
        // The list holds classes, not instances, so both checks below compare types only.
        Collection<Class<?>> beans = new WmsRun().getBeanDtos().stream().map(BeanDto::getBeanClass).collect(Collectors.toList());

        // false turns off the default component filters, so only the three filters added below
        // select candidates, in all three packages.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(RestController.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(DataModel.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(AbstractCheckDataIntercept.class));
        for (String basePackage : new String[] {"com.renvevex.ims.wms", "com.renvevex.ims.pdademo", "com.renvevex.ims.common.intercept.wms"}) {
            for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
                // The class name is passed as the assertion message, so a failure names the
                // unregistered class.
                assertTrue(beans.contains(Class.forName(definition.getBeanClassName())), definition.getBeanClassName());
            }
        }

        for (Class<?> bean : beans) {
            // Walking up to Object also checks fields inherited from base classes, which
            // getDeclaredFields alone would skip.
            for (Class<?> type = bean; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    String fieldType = field.getType().getName();
                    // Injected fields typed from other packages are ignored, so only the system's
                    // own services must be registered here.
                    if (field.isAnnotationPresent(Autowired.class)
                            && (fieldType.startsWith("com.renvevex.ims.wms.") || fieldType.startsWith("com.renvevex.ims.pdademo."))) {
                        // isAssignableFrom accepts any registered subclass or implementation, so a
                        // field typed as an interface passes when some registered bean implements
                        // it.
                        assertTrue(beans.stream().anyMatch(field.getType()::isAssignableFrom), bean.getName() + "." + field.getName());
                    }
                }
            }
        }
    }
}
