/*
 * Tests BsMoMasModel, the machining order model, on the same order tables as the general order
 * test. It adds key-only tables for mas_mo_job, mas_wp_out, mas_rcv_mtrl and mas_tra_task.
 * BsMoService is mocked so getMasMoJob and getMasWpOut return plain selects over those empty key
 * tables. BsService is mocked so deletions are counted through bsInnerDelMo. Delete rows go in
 * under dsDelMo, and the plan helper seeds bs_wplan rows with an optional source plan.
 */
package com.renvevex.ims.bs.model;

import static com.renvevex.ims.bs.model.BsMoModelTestSupport.checkMoFromTable;
import static com.renvevex.ims.bs.model.BsMoModelTestSupport.mo;
import static com.renvevex.ims.bs.model.BsMoModelTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsMnOptsTable;
import com.renvevex.ims.bs.dbinit.table.BsMoFstTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgWpTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTfTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 机加工单: 读取首件拆分值不删资料; 批量删除时每行各自判断, 不沿用前一行的失败与同源计划, 按计划删除时逐张检查同源工单
 */
class BsMoMasModelTest {

    private TestDb db;

    private BsService bsService;

    private BsMoMasModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_mo_mas");
        db.create(new BsMoTable(), new BsMoFstTable(), new BsMnLpnTable(), new BsMoProgTable(), new BsMoProgWpTable(), new BsMoTfTable(),
                new BsWplanTable());
        db.createKeyTable("mes_mo_lb", "org_code", "mo_code");
        db.createKeyTable("mas_mo_job", "org_code", "mo_code");
        db.createKeyTable("mas_wp_out", "org_code", "mo_code");
        // mas_rcv_mtrl keys on rcv_code and seq besides org_code and mo_code.
        db.createKeyTable("mas_rcv_mtrl", "org_code", "rcv_code", "seq", "mo_code");
        db.createKeyTable("mas_tra_task", "org_code", "mo_code");
        checkMoFromTable(db);
        BsMoService bsMoService = mock(BsMoService.class);
        // Both queries read tables no test fills, so they find no job or work-step output for any
        // order.
        when(bsMoService.getMasMoJob()).thenReturn("select org_code, mo_code from mas_mo_job \n");
        when(bsMoService.getMasWpOut()).thenReturn("select org_code, mo_code from mas_wp_out \n");
        bsService = mock(BsService.class);
        model = db.wireModel(new BsMoMasModel(), bsService, bsMoService);
    }

    private void plan(final String wplanCode, final String wplanCodeOrg) {
        // A HashMap is used instead of Map.of because wplan_code_org may be null, which Map.of
        // rejects.
        Map<String, Object> values = new HashMap<>();
        values.put("org_code", "001");
        values.put("wplan_code", wplanCode);
        values.put("wplan_code_org", wplanCodeOrg);
        db.insert("bs_wplan", values);
    }

    private DataRow delMo(final DataRow... rows) {
        DataTable dsDelMo = new DataTable();
        dsDelMo.addRows(Arrays.asList(rows));
        Params params = new Params();
        // dsDelMo is the key this model reads, unlike ds_del_mo in the general order model.
        params.setObject("dsDelMo", dsDelMo);
        return model.delMo(params);
    }

    private void deleted(final String moCode, final int times) {
        // Checks the exact number of bsInnerDelMo calls for one mo_code; 0 means the order was
        // never deleted.
        verify(bsService, times(times)).bsInnerDelMo(argThat(row -> moCode.equals(row.getString("mo_code"))));
    }

    @Test
    void readingFirstSplitValuesKeepsThem() {
        db.insert("bs_mo_fst", Map.of("org_code", "001", "mo_code", "M1", "ref_code", "R1", "pspl_fst_pqty", new BigDecimal(5)));
        Params params = new Params();
        params.setString("org_code", "001");
        params.setString("mo_code", "M1");
        // compareTo ignores scale, so 5 matches however the stored value is scaled.
        assertEquals(0, new BigDecimal(5).compareTo(model.getMoFstInfo(params).getNumeric("pspl_fst_pqty")));
        // The first-piece row is still there after reading.
        assertEquals(1, db.jdbc.queryForObject("select count(*) from bs_mo_fst", Map.of(), Integer.class));
    }

    @Test
    void failedOrderDoesNotBlockLaterOrders() {
        mo(db, "M1", "W1", "n");
        mo(db, "M2", "W2", "n");
        // Gives M1 a linked bs_mn_lpn record, which is expected to make its check fail.
        db.insert("bs_mn_lpn", Map.of("org_code", "001", "mn_code", "M1"));

        DataRow result = delMo(row("M1", ""), row("M2", ""));
        // One success out of two, with M1 skipped and M2 deleted once.
        assertEquals(1, result.getInt("total_success_count"));
        deleted("M1", 0);
        deleted("M2", 1);
    }

    @Test
    void planWithoutSourceDoesNotReuseTheSourceOfThePreviousRow() {
        // W1 has source W0 while W2 has none, so M2's row must not pick up W0 left over from M1's
        // row.
        plan("W0", null);
        plan("W1", "W0");
        plan("W2", null);
        mo(db, "M1", "W1", "n");
        mo(db, "M2", "W2", "n");

        delMo(row("M1", "W1"), row("M2", "W2"));
        // Each order is expected to be deleted exactly once.
        deleted("M1", 1);
        deleted("M2", 1);
    }

    @Test
    void planIsKeptWhenAnotherOrderOfItIsCancelled() {
        mo(db, "M1", "W1", "n");
        // M2 shares plan W1 with its third argument y, the case the test name calls cancelled.
        mo(db, "M2", "W1", "y");

        DataRow result = delMo(row("M1", "W1"));
        // Zero successes and no deletion at all, so M1 is kept as well.
        assertEquals(0, result.getInt("total_success_count"));
        verify(bsService, never()).bsInnerDelMo(any());
    }

    @Test
    void skuQuantityIsCheckedForEveryMaterial() {
        db.create(new BsMnOptsTable(), new BsMnMtrlTable());
        // The setUp mock stubs only the two query methods, so a real BsMoService is swapped in for
        // the SKU check.
        ReflectionTestUtils.setField(model, "bsMoService", new BsMoService());
        // A 没有主料需求, B 的 SKU 需求合计 7 不等于需求数 10
        db.insert("bs_mn_opts", Map.of("org_code", "001", "mn_code", "M1", "seq", 1, "sub_seq", 1, "mtrl_code", "A", "sku_mn_qty", 1));
        db.insert("bs_mn_opts", Map.of("org_code", "001", "mn_code", "M1", "seq", 2, "sub_seq", 1, "mtrl_code", "B", "sku_mn_qty", 7));
        // B's only main-material row, with tn_qty 10 to compare against its SKU total.
        db.insert("bs_mn_mtrl", Map.of("org_code", "001", "mn_code", "M1", "seq", 2, "mtrl_code", "B", "is_main", "y", "main_code", "B",
                "tn_qty", 10));
        BusinessException e = assertThrows(BusinessException.class,
                () -> model.judgeMnOptsSkuMnQtyWithMnMtrlTnQty(row("M1", "")));
        assertEquals("bs.msg.2306", e.getMessage());
    }
}
