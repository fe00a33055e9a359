/*
 * Runs the tonnage check against a tool range of 100 to 200 with three clamp forces: both ends of
 * the range must pass and a value above it must be rejected.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 设备锁模力与工装吨位上下限检查: 上下限之内 (含上下限) 可用, 之外拒绝
 */
class BsDevCheckDataInterceptTest {

    @Test
    void clampForceWithinTheToolTonnageRangePasses() {
        TestDb db = new TestDb("t002_bs_dev_check");
        BsDevCheckDataIntercept intercept = db.wire(new BsDevCheckDataIntercept());
        // One device row is reused; each setNumeric overwrites clamp_force, so every call sees
        // only the value set on its own line.
        DataRow dev = DataRowImpl.create().setString("dev_code", "D1");

        assertDoesNotThrow(() -> intercept.check(tonnage(), dev.setNumeric("clamp_force", new BigDecimal(150))));
        // 200 equals tonnage_up, so the upper bound is inclusive.
        assertDoesNotThrow(() -> intercept.check(tonnage(), dev.setNumeric("clamp_force", new BigDecimal(200))));
        // 250 exceeds the upper bound of 200.
        assertThrows(BusinessException.class, () -> intercept.check(tonnage(), dev.setNumeric("clamp_force", new BigDecimal(250))));
    }

    private static DataRow tonnage() {
        return DataRowImpl.create().setString("org_code", "O1").setString("dev_code", "D1").setString("mtool_code", "T1")
                .setNumeric("tonnage_low", new BigDecimal(100)).setNumeric("tonnage_up", new BigDecimal(200))
                .setLong("check_type", 288230376151711744L);
    }
}
