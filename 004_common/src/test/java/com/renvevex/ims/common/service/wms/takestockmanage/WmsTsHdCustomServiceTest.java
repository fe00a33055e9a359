/*
 * Locks LPN L1 under two take-stock sheets, TS1 a general sheet and TS2 a cyclic one, then calls
 * getLpnLockInfo. It expects L1 to be reported as locked by TS2. TS1's lock row is inserted first,
 * so the result shows that the lookup goes past the first lock row.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 盘点锁定查询 (动态模式, bsp070 非 1): LPN 的每一笔锁定都要判断, 不只第一笔
 */
class WmsTsHdCustomServiceTest {

    @Test
    void lpnIsLockedByALaterCyclicSheet() {
        TestDb db = new TestDb("zt_h_wms_ts_lpn_lock");
        // wms_ts_lpn_dt stays empty, so TS1 has no LPN detail or difference rows at all.
        db.exec(
                "create table wms_ts_hd (org_code varchar(20), ts_code varchar(60), ts_type int, ts_stat int)",
                "create table wms_ts_lock (org_code varchar(20), ts_code varchar(60), lpn_id varchar(60), created_date timestamp)",
                "create table wms_ts_lpn_dt (org_code varchar(20), ts_code varchar(60), lpn_id varchar(60), ts_lpn_stat int, diff_qty numeric)",
                // TS1: 一般盘点、未结束、无差异; TS2: 循环盘点
                "insert into wms_ts_hd values ('O1', 'TS1', 2, 1), ('O1', 'TS2', 1, 1)",
                "insert into wms_ts_lock values ('O1', 'TS1', 'L1', now()), ('O1', 'TS2', 'L1', now())");
        WmsTsHdCustomService service = db.wire(new WmsTsHdCustomService(), mock(BsOrgPrmService.class));

        DataRow params = DataRowImpl.create().setString("aorg_code", "O1").setString("alpn_id", "L1");
        DataRow result = service.getLpnLockInfo(params);

        assertEquals("y", result.getString("is_lock"));
        // TS2 is reported even though TS1's lock comes first.
        assertEquals("TS2", result.getString("ts_code"));
    }
}
