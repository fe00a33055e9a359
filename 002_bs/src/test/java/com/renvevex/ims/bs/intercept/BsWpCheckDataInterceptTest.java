/*
 * Confirms that the LPN location check for an order's process looks only at that order's own LPN.
 * LOC1 is on DEV1 and LOC2 is on DEV2. MO1's LPN for WP1 sits on LOC2, and MO2's LPN for the same
 * WP1 sits on LOC1. Checking MO1 passes for DEV2 and fails for DEV1.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsMnLpnLocTable;
import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsOnlineMtrllocTable;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单工序的 LPN 须在切换设备的线边储位上: 只看该 LPN 自己的储位, 别的 LPN 在该设备上不算
 */
class BsWpCheckDataInterceptTest {

    @Test
    void onlyTheOrdersOwnLpnLocationCounts() {
        TestDb db = new TestDb("t002_bs_wp_check");
        db.create(new BsMnLpnTable(), new BsMnLpnLocTable(), new BsOnlineMtrllocTable());
        db.insert("bs_online_mtrlloc", Map.of("org_code", "O1", "onlineloc_code", "LOC1", "swh_dev_code", "DEV1"));
        db.insert("bs_online_mtrlloc", Map.of("org_code", "O1", "onlineloc_code", "LOC2", "swh_dev_code", "DEV2"));
        // mn_inc links each LPN to its location row below: 1 to LOC2, 10 to LOC1.
        db.insert("bs_mn_lpn", Map.of("mn_inc", BigDecimal.ONE, "org_code", "O1", "mn_code", "MO1", "wp_code", "WP1", "lpn_mp_stat", 1));
        // Another order's LPN on the same process WP1, placed on DEV1; if it counted, the DEV1
        // check would pass.
        db.insert("bs_mn_lpn", Map.of("mn_inc", BigDecimal.TEN, "org_code", "O1", "mn_code", "MO2", "wp_code", "WP1", "lpn_mp_stat", 1));
        db.insert("bs_mn_lpn_loc", Map.of("mn_inc", BigDecimal.ONE, "org_code", "O1", "onlineloc_code", "LOC2"));
        db.insert("bs_mn_lpn_loc", Map.of("mn_inc", BigDecimal.TEN, "org_code", "O1", "onlineloc_code", "LOC1"));
        BsWpCheckDataIntercept intercept = db.wire(new BsWpCheckDataIntercept());
        DataRow wp = DataRowImpl.create().setString("org_code", "O1").setString("wp_code", "WP1");

        assertDoesNotThrow(() -> intercept.check(params("DEV2"), wp));
        // Fails although MO2's LPN is on DEV1, because MO1's own LPN is only on DEV2.
        assertThrows(BusinessException.class, () -> intercept.check(params("DEV1"), wp));
    }

    private static DataRow params(final String swhDevCode) {
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("swh_dev_code", swhDevCode);
        return params.setObject("check_type", BsCheckType.BsWp.LPN_LOC_EXISTS_WP);
    }
}
