/*
 * Runs queryMoLbMas against a test database created from three table definitions. It checks that
 * the query returns the labels of an order at a given process. The label rows hold no wp_code;
 * they link to process WP1 only through mo_tpwp_id, which points at the bs_mo_tpwp row. The
 * wp_code WP1 in the result therefore shows the query resolves the process through that row.
 */
package com.renvevex.ims.mes.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMoTpwpTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mes.dbinit.table.MesMoLbMasTable;
import com.renvevex.ims.mes.dbinit.table.MesMoLbTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单工艺: 查询工单在某工序的条码阶段数据
 */
class MesMoTpModelTest {

    @Test
    void queryMoLbMasReturnsTheLotsAtTheGivenProcess() {
        TestDb db = new TestDb("t011_mes_mo_tp_lb_mas");
        // Only these three tables exist, so the query must not need any other table.
        db.create(new MesMoLbMasTable(), new MesMoLbTable(), new BsMoTpwpTable());
        db.insert("bs_mo_tpwp", Map.of("mo_tpwp_id", "TW1", "org_code", "001", "mo_code", "MO1", "wp_code", "WP1"));
        db.insert("mes_mo_lb", Map.of("org_code", "001", "mo_code", "MO1", "lb_code", "LB1", "mo_tpwp_id", "TW1"));
        // This row uses the same org_code, mo_code and lb_code as the mes_mo_lb row above, so the
        // two can be paired.
        db.insert("mes_mo_lb_mas", Map.of("org_code", "001", "mo_code", "MO1", "lb_code", "LB1", "wp_flow_stat", 0));
        Params params = new Params();
        params.setString("org_code", "001");
        params.setString("mo_code", "MO1");
        params.setString("wp_code", "WP1");

        DataTable result = db.wireModel(new MesMoTpModel()).queryMoLbMas(params);

        // Exactly one row is expected, because only LB1 exists for MO1 at WP1.
        assertEquals(1, result.size());
        assertEquals("LB1", result.get(0).getString("lb_code"));
        assertEquals("WP1", result.get(0).getString("wp_code"));
    }
}
