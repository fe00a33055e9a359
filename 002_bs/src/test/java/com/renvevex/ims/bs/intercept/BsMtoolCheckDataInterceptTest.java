/*
 * Confirms that the two tool status checks, 8192 and 512 together, are skipped without error when
 * tool T1 is not found.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 治具状态检查 (8192、512): 查不到治具资料时跳过, 不抛空指针
 */
class BsMtoolCheckDataInterceptTest {

    @Test
    void statusChecksSkipAToolThatWasNotFound() {
        TestDb db = new TestDb("t002_bs_mtool_check");
        BsMtoolCheckDataIntercept intercept = db.wire(new BsMtoolCheckDataIntercept());

        // Both flags are set in one check_type; no tool row is stored and null is passed as the
        // row.
        assertDoesNotThrow(() -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("mtool_code", "T1").setLong("check_type", 8192L | 512L), null));
    }
}
