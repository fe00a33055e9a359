/*
 * Tests that deleteSwhLockMtrlData sets is_recommend to "n" only for materials that still have an
 * open lock queue row on the document within the age window and whose LPN has stock. All other
 * materials get "y". setUp builds the two tables in a test database and hands that database's
 * helper to a service created with new. It then seeds stock and queue rows, and the test runs the
 * method on in-memory material tables and checks the flag on each row.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.wms.dbinit.table.WmsSwhQueueTable;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 立库/灯架锁定LPN的推荐规则: 单据在180天内仍有未完成的锁定队列(且LPN仍有库存)的物料不再推荐, 其余物料推荐
 */
class WmsLockLpnRecommendTest {

    private final WmsSwhQueueTable queueTable = new WmsSwhQueueTable();

    private final BsLpnStockTable stockTable = new BsLpnStockTable();

    private final BaseWmsLockLpnRecThreadService service = new BaseWmsLockLpnRecThreadService();

    private TestDb db;

    @BeforeEach
    void setUp() {
        db = new TestDb("zt_wms_lock");
        db.create(queueTable, stockTable);
        // The service is created with new, so nothing else fills masterDaoHelper; setting it by
        // reflection makes its queries read the tables seeded here.
        ReflectionTestUtils.setField(service, "masterDaoHelper", db.masterDaoHelper());
        stock("L1", 5);
        // L2 has zero quantity, so queue row B differs from A only in stock and tests that
        // condition alone.
        stock("L2", 0);
        stock("L3", 5);
        // 单据 MO1 的锁定队列: A 未完成; B 的LPN已无库存; C 已删除; D 已超过180天
        queue("MO1", "A", "L1", "n", 0);
        queue("MO1", "B", "L2", "n", 0);
        queue("MO1", "C", "L3", "y", 0);
        queue("MO1", "D", "L3", "n", 200);
    }

    @Test
    void materialsWithAnOpenLockQueueAreNotRecommended() {
        DataTable mtrlDtTable = mtrlTable("A", "B", "C", "D", "E");

        service.deleteSwhLockMtrlData(params("MO1"), mtrlDtTable);

        // Row 0 is A; B, C and D each fail one condition and E has no queue row at all, so all
        // four expect "y".
        assertEquals("n", mtrlDtTable.get(0).getString("is_recommend"));
        for (int i = 1; i < mtrlDtTable.size(); i++) {
            assertEquals("y", mtrlDtTable.get(i).getString("is_recommend"), mtrlDtTable.get(i).getString("mtrl_code"));
        }

        // 单据没有未完成的队列时不改动推荐标记
        DataTable otherTable = mtrlTable("A");
        // MO2 has no queue rows, so the column must not even be added, not just left at "y".
        service.deleteSwhLockMtrlData(params("MO2"), otherTable);
        assertFalse(otherTable.get(0).exists("is_recommend"));
    }

    private DataRow params(final String refCode) {
        DataRow params = new DataRowImpl();
        params.setString("org_code", "O1");
        params.setString("ref_code", refCode);
        return params;
    }

    private static DataTable mtrlTable(final String... mtrlCodes) {
        DataTable table = new DataTable();
        for (String mtrlCode : mtrlCodes) {
            DataRowImpl row = new DataRowImpl();
            row.setString("mtrl_code", mtrlCode);
            table.add(row);
        }
        return table;
    }

    private void stock(final String lpnId, final int qty) {
        Map<String, Object> row = new HashMap<>();
        row.put("lpn_id", lpnId);
        row.put("org_code", "O1");
        row.put("lpn_qty", BigDecimal.valueOf(qty));
        db.insert(stockTable.getName(), row);
    }

    private void queue(final String refCode, final String mtrlCode, final String lpnId, final String isDel, final int daysAgo) {
        Map<String, Object> row = new HashMap<>();
        row.put("org_code", "O1");
        row.put("ref_code", refCode);
        row.put("mtrl_code", mtrlCode);
        row.put("lpn_id", lpnId);
        // All queue rows share these fixed status values, so only is_del, age and LPN stock tell
        // them apart.
        row.put("swh_op_type", 2);
        row.put("send_status", 1);
        row.put("exec_status", 0);
        row.put("ims_status", 0);
        row.put("queue_status", 1);
        row.put("is_del", isDel);
        // The long literal makes the product long: 200 days is 17,280,000,000 ms, which would
        // overflow int arithmetic.
        row.put("created_date", new Timestamp(System.currentTimeMillis() - daysAgo * 86_400_000L));
        db.insert(queueTable.getName(), row);
    }
}
