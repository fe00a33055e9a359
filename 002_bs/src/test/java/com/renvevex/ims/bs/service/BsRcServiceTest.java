/*
 * Integration tests for BsRcService that run against tables created once in a shared TestDb. Each
 * test seeds stock, hold headers, rules, ranges and passes, then calls the service with
 * 'a'-prefixed parameter rows.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsRcLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsRcPassTable;
import com.renvevex.ims.bs.dbinit.table.BsRcRangeTable;
import com.renvevex.ims.bs.dbinit.table.BsRcRuleTable;
import com.renvevex.ims.bs.dbinit.table.BsRcTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 挂账: 全局挂账按每个lpn各自的放行判断; 部分挂账的供应商规则与lpn规则须同时符合
 */
class BsRcServiceTest {

    /**
     * Both tests share this database. Each uses its own hold code and material code (RC0/M0,
     * RC1/M1), so rows left by one test do not match the other test's queries.
     */
    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_bs_rc");
        db.create(new BsRcTable(), new BsRcLpnTable(), new BsRcPassTable(), new BsRcRuleTable(), new BsRcRangeTable(), new BsLpnStockTable());
    }

    /**
     * Every seeded stock row uses the LPN as both lpn_id and lpn, with org O1, quantity 5 and
     * fixed location and quality states, so only material, supplier and lot vary between rows.
     */
    private static void stock(String mtrlCode, String lpn, String supCode, String lotno) {
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", lpn, "lpn", lpn, "mtrl_code", mtrlCode, "sup_code", supCode,
                "lotno", lotno, "lpn_qty", 5, "loc_stat", 1, "qlty_stat", 2));
    }

    private static void rule(String rcCode, int item, String value) {
        db.insert("bs_rc_rule", Map.of("org_code", "O1", "rc_code", rcCode, "rc_rule_item", item, "rc_rule_value", value));
    }

    @Test
    void lpnWithoutPassIsHeldAlthoughAnotherLpnOfTheBatchHasOne() {
        db.insert("bs_rc", Map.of("org_code", "O1", "rc_code", "RC0", "rc_name", "RC0", "mtrl_code", "M0", "rc_type", 0, "rc_stat", 1));
        rule("RC0", 3, "LOT1");
        stock("M0", "G1", "S1", "LOT1");
        stock("M0", "G2", "S1", "LOT1");
        // Only G1 gets a pass. G2 has the same material and lot as G1, so the expected exception
        // shows that G1's pass does not cover G2.
        db.insert("bs_rc_pass", Map.of("org_code", "O1", "rc_code", "RC0", "seq", 1, "lpn", "G1"));
        BsRcService service = db.wire(new BsRcService());

        DataRow params = DataRowImpl.create().setString("aorg_code", "O1").setString("amtrl_code", "M0");
        params.setObject("alpns", Arrays.asList("G1", "G2"));
        assertThrows(BusinessException.class, () -> service.bsGetGlobalRcCodeByLpns(params));
    }

    @Test
    void flowRcHoldsOnlyStockMatchingBothSupplierAndLpnRules() {
        db.insert("bs_rc", Map.of("org_code", "O1", "rc_code", "RC1", "rc_name", "RC1", "mtrl_code", "M1", "rc_type", 1, "rc_stat", 1));
        db.insert("bs_rc_range", Map.of("org_code", "O1", "rc_code", "RC1", "rc_range_item", 2, "rc_range_value", "P1"));
        rule("RC1", 1, "S1");
        rule("RC1", 5, "LA");
        stock("M1", "LA", "S1", "X");
        stock("M1", "LB", "S1", "X");
        // The bs_mtrl lookup is stubbed to return mtrl_spcl 0, and the service is wired only after
        // the stub is in place.
        when(db.checkHelper.checkData(eq("bs_mtrl"), any(), eq(1L))).thenReturn(DataRowImpl.create().setInt("mtrl_spcl", 0));
        BsRcService service = db.wire(new BsRcService());

        DataRow params = DataRowImpl.create().setString("aorg_code", "O1").setString("amtrl_code", "M1").setString("aprod_code", "P1");
        // Both stock rows have supplier S1, but only LA also matches the LPN rule, so exactly one
        // held row, LA, is expected.
        DataTable held = service.bsGetMtrlPartRcDataSet(params);
        assertEquals(1, held.size());
        assertEquals("LA", held.get(0).getString("lpn"));
    }
}
