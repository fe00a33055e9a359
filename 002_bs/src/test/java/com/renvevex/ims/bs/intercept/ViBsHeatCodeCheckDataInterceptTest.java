/*
 * Wires the heat-code check intercept to a test database and calls check with two check-type flags
 * combined, so both device checks run for a heat code that has no matching device row.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 加热设备检查 (4096、8192): 查不到设备资料时跳过, 不抛空指针
 */
class ViBsHeatCodeCheckDataInterceptTest {

    @Test
    void heatChecksSkipADeviceThatWasNotFound() {
        TestDb db = new TestDb("t002_bs_heat_code_check");
        ViBsHeatCodeCheckDataIntercept intercept = db.wire(new ViBsHeatCodeCheckDataIntercept());

        // check_type is a bitmask: 4096 | 8192 gives 12288, which turns on both checks in one
        // call. The second argument is passed as null.
        assertDoesNotThrow(() -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("heat_code", "H1").setLong("check_type", 4096L | 8192L), null));
    }
}
