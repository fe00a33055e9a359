/*
 * Checks that SmtRun's bean list covers every class under com.renvevex.ims.smt annotated as a REST
 * controller or a data model. The classpath is scanned for those two annotations, and each class
 * found must appear among the bean classes SmtRun reports.
 */
package com.renvevex.ims.smt.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;

import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.web.bind.annotation.RestController;

/**
 * smt 系统的Bean配置: 本系统的控制器和数据模型 (含报表) 都已注册
 */
class SmtRunTest {

    @Test
    void registersEveryControllerAndModelOfThePart() throws ClassNotFoundException {
        // The run mode is set up before SmtRun is constructed and its bean list is read.
        RunModeUtils.initialize(new String[0], true, true);
        Collection<Class<?>> beans = new SmtRun().getBeanDtos().stream().map(BeanDto::getBeanClass).collect(Collectors.toList());

        // False turns off the scanner's default filters, so only the two annotation filters added
        // below select classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(RestController.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(DataModel.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.renvevex.ims.smt")) {
            // The class name is passed as the failure message, so a failure names the class that
            // is missing from the list.
            assertTrue(beans.contains(Class.forName(definition.getBeanClassName())), definition.getBeanClassName());
        }
    }
}
