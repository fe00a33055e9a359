/*
 * Checks that testing a fault item against its fault type fails with a BusinessException, not a
 * NullPointerException, when the item does not exist.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 故障项目所属故障类型检查 (512): 故障项目不存在时报未定义, 不抛空指针
 */
class BsFaultItemCheckDataInterceptTest {

    @Test
    void missingFaultItemIsReportedAsUndefined() {
        TestDb db = new TestDb("t002_bs_fault_item_check");
        BsFaultItemCheckDataIntercept intercept = db.wire(new BsFaultItemCheckDataIntercept());

        // No fault item F1 is stored, so the lookup returns nothing and the check must report it.
        assertThrows(BusinessException.class, () -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("fault_item_code", "F1").setString("fault_type_code", "FT1").setLong("check_type", 512L), null));
    }
}
