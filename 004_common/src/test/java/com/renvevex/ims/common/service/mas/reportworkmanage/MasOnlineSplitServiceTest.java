/*
 * Calls updateBsMnSnTree twice by reflection to move SN1 and SN2, both under OLD at mn_inc 1, to
 * the new LPN NEW at mn_inc 2. Both SNs must end up with ext_lpn NEW, and exactly one row must
 * register NEW itself.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMnSnTreeTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS在线拆分: 扫描的多个SN挂到新LPN下, 新LPN的树顶只登记一次
 */
class MasOnlineSplitServiceTest {

    @Test
    void twoScannedSnsMoveUnderOneNewLpnRoot() {
        TestDb db = new TestDb("zt_common_mas_online_split");
        db.create(new BsMnSnTreeTable());
        db.insert("bs_mn_sn_tree", Map.of("mn_inc", 1, "lpn", "SN1", "ext_lpn", "OLD"));
        db.insert("bs_mn_sn_tree", Map.of("mn_inc", 1, "lpn", "SN2", "ext_lpn", "OLD"));
        MasOnlineSplitService service = db.wire(new MasOnlineSplitService());
        DataRow params = DataRowImpl.create().setString("new_lpn", "NEW");

        ReflectionTestUtils.invokeMethod(service, "updateBsMnSnTree", "SN1", params, 2L);
        ReflectionTestUtils.invokeMethod(service, "updateBsMnSnTree", "SN2", params, 2L);

        assertEquals(2L, db.jdbc.getJdbcTemplate().queryForObject(
                "select count(*) from bs_mn_sn_tree where mn_inc = 2 and ext_lpn = 'NEW'", Long.class));
        // The second call must reuse the root row made by the first rather than add another, so
        // the count is 1 after two calls.
        assertEquals(1L, db.jdbc.getJdbcTemplate().queryForObject(
                "select count(*) from bs_mn_sn_tree where mn_inc = 2 and lpn = 'NEW'", Long.class));
    }
}
