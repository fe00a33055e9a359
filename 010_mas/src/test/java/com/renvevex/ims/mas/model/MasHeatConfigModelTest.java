/*
 * Runs the insert verification rules of the mas_heat_config_dt sub-model against two product rows:
 * one whose product check throws, and one whose check returns a product name. A hand-built
 * AppBeanContext carries the stubbed check, model-cache and intercept helpers, and every rule
 * receives it through its event object. The model cache stub supplies org_code and prod_code as
 * the key columns of vi_bs_prod.
 */
package com.renvevex.ims.mas.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.VerificationEventObject;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.InterceptHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 热处理加工规则: 配置品号规划行的品号须是有效产品 (未定义的品号不能保存)
 */
class MasHeatConfigModelTest {

    @Test
    void productRowsCheckTheirProduct() {
        CheckHelper checkHelper = mock(CheckHelper.class);
        // Only a vi_bs_prod lookup for NOPROD throws. The null check keeps the matcher itself from
        // throwing when it is tested against a null argument.
        when(checkHelper.checkData(argThat(p -> p != null && "vi_bs_prod".equals(p.getString("model_code"))
                && "NOPROD".equals(p.getString("prod_code"))))).thenThrow(new BusinessException("SYS0010"));
        // Any lookup for P200 returns a row with prod_name Shaft, whatever model_code it names.
        when(checkHelper.checkData(argThat(p -> p != null && "P200".equals(p.getString("prod_code")))))
                .thenReturn(DataRowImpl.create().setString("prod_name", "Shaft"));
        ModelDto prod = mock(ModelDto.class);
        when(prod.getKeyColumnCodes()).thenReturn(new String[]{"org_code", "prod_code"});
        ModelCacheHelper modelCacheHelper = mock(ModelCacheHelper.class);
        when(modelCacheHelper.getModel("vi_bs_prod")).thenReturn(prod);
        // The helpers are set by reflection, so no container is needed to build the context.
        AppBeanContext context = new AppBeanContext();
        ReflectionTestUtils.setField(context, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(context, "modelCacheHelper", modelCacheHelper);
        ReflectionTestUtils.setField(context, "interceptHelper", mock(InterceptHelper.class));
        MasHeatConfigModel model = new MasHeatConfigModel();
        AbstractModel rows = model.getModel("mas_heat_config_dt");
        // Parent header for org 001 and config HC1; both product rows are checked as children of
        // it.
        DataRow parent = DataRowImpl.create().setString("org_code", "001").setString("heat_config_code", "HC1");

        // NOPROD must fail, with the stub's BusinessException escaping from the rule.
        assertThrows(BusinessException.class, () -> insert(context, model, rows, parent, DataRowImpl.create().setString("prod_code", "NOPROD")));
        DataRow known = DataRowImpl.create().setString("prod_code", "P200");
        insert(context, model, rows, parent, known);
        // The rule writes the looked-up prod_name into the row being inserted, so the caller's own
        // row object is changed.
        assertEquals("Shaft", known.getString("prod_name"));
    }

    /** 如同模型保存新增的品号行: 行里有值的字段, 其新增检查规则逐一执行 */
    private static void insert(final AppBeanContext context, final MasHeatConfigModel model, final AbstractModel rows,
            final DataRow parent, final DataRow row) {
        // A rule whose column is empty in the row is skipped, so a row without prod_code triggers
        // no product check. A fresh event object is built for each rule, so no event state carries
        // from one rule to the next.
        rows.getVerificationRules().stream().filter(rule -> rule.isSupport("insert") && row.existsAndNotEmpty(rule.getColumnCode()))
                .forEach(rule -> rule.verification(new VerificationEventObject(context, model, rows, parent, row, "insert", false)));
    }
}
