/*
 * Checks that a customer material mapping check fails with a BusinessException, not a
 * NullPointerException, when no mapping is stored.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 客户料号对照检查 (512): 没有对照资料时报未定义, 不抛空指针
 */
class BsCustMtrltfCheckDataInterceptTest {

    @Test
    void missingMappingIsReportedAsUndefined() {
        TestDb db = new TestDb("t002_bs_cust_mtrltf_check");
        BsCustMtrltfCheckDataIntercept intercept = db.wire(new BsCustMtrltfCheckDataIntercept());

        // No mapping for org O1, customer C1, CM1 or M1 is stored, so the lookup finds nothing.
        assertThrows(BusinessException.class, () -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("cust_code", "C1").setString("cust_mtrl_code", "CM1").setString("mtrl_code", "M1").setLong("check_type", 512L), null));
    }
}
