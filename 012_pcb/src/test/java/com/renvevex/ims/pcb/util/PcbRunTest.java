/*
 * Compares the bean classes PcbRun registers with what the classpath holds under
 * com.renvevex.ims.pcb. Every RestController, DataModel or BaseService subclass found there must
 * be registered, and every Autowired field of a registered bean whose type lies in the pcb package
 * must be met by some registered class.
 */
package com.renvevex.ims.pcb.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.util.BaseService;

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
 * pcb 系统的Bean配置: 本系统的控制器、数据模型和服务(含PDA界面服务)都已注册, 它们注入的本系统服务也都已注册
 */
class PcbRunTest {

    @Test
    void registersEveryControllerModelAndServiceOfThePart() throws ClassNotFoundException {
        RunModeUtils.initialize(new String[0], true, true);
        Collection<Class<?>> beans = new PcbRun().getBeanDtos().stream().map(BeanDto::getBeanClass).collect(Collectors.toList());

        // Default filters are off; the three include filters are alternatives, so a class matching
        // any one of them becomes a candidate.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(RestController.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(DataModel.class));
        scanner.addIncludeFilter(new AssignableTypeFilter(BaseService.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.renvevex.ims.pcb")) {
            // The class name is the message, so a failure names the unregistered class.
            assertTrue(beans.contains(Class.forName(definition.getBeanClassName())), definition.getBeanClassName());
        }

        for (Class<?> bean : beans) {
            // Walks the class and each superclass, since inherited Autowired fields are injected
            // as well.
            for (Class<?> type = bean; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Only field types in com.renvevex.ims.pcb. are checked; framework and other
                    // module types are left out.
                    if (field.isAnnotationPresent(Autowired.class) && field.getType().getName().startsWith("com.renvevex.ims.pcb.")) {
                        // isAssignableFrom also accepts a registered subclass or implementation of
                        // the field type; the message names the bean and the field.
                        assertTrue(beans.stream().anyMatch(field.getType()::isAssignableFrom), bean.getName() + "." + field.getName());
                    }
                }
            }
        }
    }
}
