package com.renvevex.ims.pcb.dbinit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.pcb.model.PcbBomModel;
import com.renvevex.ims.pcb.model.PcbMtrlSkuHdModel;
import com.renvevex.ims.pcb.model.PcbNeckModel;
import com.renvevex.ims.pcb.model.PcbProdMiModel;
import com.renvevex.ims.pcb.model.PcbProdPosHdModel;
import com.renvevex.ims.pcb.model.PcbSoModel;
import com.renvevex.ims.pcb.model.PcbVatModel;
import com.renvevex.ims.pcb.model.PcbWarnTaskModel;
import com.renvevex.ims.pcb.model.PcbWpCheckModel;
import com.renvevex.ims.pcb.model.PcbWpFactorModel;
import com.renvevex.ims.pcb.model.PcbWpModel;
import com.renvevex.ims.pcb.model.PcbWpRestrainModel;
import com.renvevex.ims.pcb.model.PcbWsModel;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * pcb 数据模型(含子模型)读写的 pcb_ 表都有 @DbMetaData 表定义, -upgrade-db 才会建表
 */
class PcbTableTest {

    @Test
    void everyPcbTableOfTheModelsIsDefined() throws Exception {
        Set<String> tables = new HashSet<>();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(DbMetaData.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.renvevex.ims.pcb")) {
            Object o = Class.forName(definition.getBeanClassName()).getDeclaredConstructor().newInstance();
            if (o instanceof Table) {
                tables.add(((Table) o).getName());
            }
        }
        AbstractModel[] models = {new PcbBomModel(), new PcbMtrlSkuHdModel(), new PcbNeckModel(), new PcbProdMiModel(),
            new PcbProdPosHdModel(), new PcbSoModel(), new PcbVatModel(), new PcbWarnTaskModel(), new PcbWpCheckModel(),
            new PcbWpFactorModel(), new PcbWpModel(), new PcbWpRestrainModel(), new PcbWsModel()};
        for (AbstractModel model : models) {
            assertDefined(tables, model);
        }
    }

    private void assertDefined(Set<String> tables, AbstractModel model) {
        if (model.getTableName().startsWith("pcb_")) {
            assertTrue(tables.contains(model.getTableName()), model.getTableName());
        }
        model.getModels().forEach(sub -> assertDefined(tables, sub));
    }
}
