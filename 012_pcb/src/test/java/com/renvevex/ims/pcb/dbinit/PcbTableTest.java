/*
 * Collects the table names of every class under com.renvevex.ims.pcb that is annotated with
 * DbMetaData and is a Table. It then walks each data model that PcbRun registers, sub-models
 * included, and asserts that every table starting with pcb_ is among the collected names.
 */
package com.renvevex.ims.pcb.dbinit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.pcb.util.PcbRun;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * PcbRun 注册的每个数据模型(含子模型)读写的 pcb_ 表都有 @DbMetaData 表定义, -upgrade-db 才会建表
 */
class PcbTableTest {

    @Test
    void everyPcbTableOfTheRegisteredModelsIsDefined() throws Exception {
        Set<String> tables = new HashSet<>();
        // false turns off the default component filters, so only the DbMetaData filter below
        // selects classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(DbMetaData.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.renvevex.ims.pcb")) {
            // Each candidate needs a no-argument constructor; metadata classes that are not a
            // Table, such as views, are built but ignored.
            Object o = Class.forName(definition.getBeanClassName()).getDeclaredConstructor().newInstance();
            if (o instanceof Table) {
                tables.add(((Table) o).getName());
            }
        }
        // Run mode is initialized with no arguments before PcbRun builds its bean list.
        RunModeUtils.initialize(new String[0], true, true);
        for (BeanDto bean : new PcbRun().getBeanDtos()) {
            if (AbstractModel.class.isAssignableFrom(bean.getBeanClass())) {
                assertDefined(tables, (AbstractModel) bean.getBeanClass().getDeclaredConstructor().newInstance());
            }
        }
    }

    private void assertDefined(final Set<String> tables, final AbstractModel model) {
        // Tables without the pcb_ prefix are skipped; the table name is the assertion message, so
        // a failure names the missing table.
        if (model.getTableName().startsWith("pcb_")) {
            assertTrue(tables.contains(model.getTableName()), model.getTableName());
        }
        // Recursion reaches sub-models at any depth.
        model.getModels().forEach(sub -> assertDefined(tables, sub));
    }
}
