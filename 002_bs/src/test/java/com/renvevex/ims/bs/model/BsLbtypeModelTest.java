/*
 * Checks that checkRowData refuses a label type row whose lb_crt_type moves from 3 to 1 with no
 * rule code. The private method is called by reflection on a model whose message and column-map
 * helpers are mocks.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 标签类型: 由其他生成方式改为1而未指定料标生成规则时不得保存
 */
class BsLbtypeModelTest {

    @Test
    void switchingToRuleTypeWithoutRuleCodeIsRefused() {
        BsLbtypeModel model = new BsLbtypeModel();
        ReflectionTestUtils.setField(model, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(model, "columnMapHelper", mock(ColumnMapHelper.class));
        // No rule code column is set at all. The old_ values give the stored key and the previous
        // types.
        DataRow row = DataRowImpl.create().setString("old_org_code", "001").setString("old_lbtype_code", "T1")
                .setInt("lb_crt_type", 1).setInt("old_lb_crt_type", 3).setInt("old_lpn_type", 1);

        assertThrows(BusinessException.class, () -> ReflectionTestUtils.invokeMethod(model, "checkRowData", row));
    }
}
