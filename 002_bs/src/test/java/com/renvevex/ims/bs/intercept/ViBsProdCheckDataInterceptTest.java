/*
 * Builds a product-check intercept over a test database that holds no product rows. It calls check
 * with the phase-level and bonded flags together and asserts only that no exception escapes.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 产品阶别检查 (16777216) 与保税检查 (536870912): 查不到产品时跳过, 不抛空指针
 */
class ViBsProdCheckDataInterceptTest {

    @Test
    void checksSkipAProductThatWasNotFound() {
        TestDb db = new TestDb("t002_bs_vi_prod_check");
        ViBsProdCheckDataIntercept intercept = db.wire(new ViBsProdCheckDataIntercept());

        // 16777216 | 536870912 is 553648128. With both bits set, both checks reach the lookup for
        // P1 in store S1, and that lookup finds nothing.
        assertDoesNotThrow(() -> intercept.check(DataRowImpl.create().setString("org_code", "O1").setString("prod_code", "P1")
                .setString("phase_code", "PH1").setString("store_code", "S1").setLong("check_type", 16777216L | 536870912L), null));
    }
}
