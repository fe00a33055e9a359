/*
 * Checks BsWplanModel against a TestDb schema of plan, option, analysis and surface tables, wired
 * with mocked org and phase parameter services and a BsService whose createCode always answers
 * "W2". Each test seeds rows directly, calls one model entry point (wplanUnLockStock, update,
 * inSertBomTreeData or afterUpdate) and then checks either the key of the thrown BusinessException
 * or the stored result, read back through db.jdbc. setUp runs before every test, so each test
 * starts from a freshly wired model.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsAnayInfoTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMasTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlOptsTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 生产工单: 有进行中的 3/4 类分析时不可解锁库存; 修改管控配方版本的产品时未重送的配方版本取原值;
 * 按 BOM 展开生成的工单取来源产品的首面 (bs_mtrl_smt); 物料选项的数量合计逐个明细核对, 缺明细的选项不中断核对
 */
class BsWplanModelTest {

    private TestDb db;

    private BsWplanModel model;

    @BeforeEach
    void setUp() {
        // vi_bs_prod is created through createKeyTable with only the org_code and prod_code
        // columns named here, which is all these tests need from it.
        db = new TestDb("t002_bs_wplan");
        db.create(new BsWplanTable(), new BsWplanMasTable(), new BsWplanMnMtrlTable(), new BsWplanMnMtrlOptsTable(), new BsAnayInfoTable(),
                new BsMtrlSmtTable(), new ImsOrgTable());
        db.createKeyTable("vi_bs_prod", "org_code", "prod_code");
        BsService bsService = mock(BsService.class);
        // Any code generation returns W2, so a plan the model creates can be found later by that
        // code; the BOM tree test filters on it.
        when(bsService.createCode(any(DataRow.class))).thenReturn("W2");
        model = db.wireModel(new BsWplanModel(), mock(BsOrgPrmService.class), mock(BsPhasePrmService.class), bsService);
    }

    @Test
    void stockIsNotUnlockedWhileAnAnalysisRuns() {
        // A type 3 analysis with status 1 by user u1 is the running analysis that this test
        // expects to block unlocking.
        db.insert("bs_anay_info", Map.of("anay_info_type", 3, "anay_info_stat", 1, "anay_by", "u1"));
        Params params = new Params();
        // An empty bs_wplan table is enough: the exception is expected from the analysis check
        // alone, before any plan row is involved.
        params.setObject("bs_wplan", new DataTable());
        BusinessException e = assertThrows(BusinessException.class, () -> model.wplanUnLockStock(params));
        assertEquals("bs.msg.2347", e.getMessage());
    }

    @Test
    void productChangeKeepsTheStoredBomVersion() {
        // The stored plan W1 has product P1 at BOM version V1, which is the value the update below
        // must keep.
        db.insert("bs_wplan", Map.of("org_code", "001", "wplan_code", "W1", "prod_code", "P1", "bom_ver", "V1", "wplan_stat", 0,
                "phase_code", "PH", "is_bonded", "n"));
        DataRow prod = DataRowImpl.create();
        prod.setString("is_bomver_ctrl", "y");
        // Every checkData lookup returns a product with is_bomver_ctrl = y, so the new product P2
        // counts as version-controlled.
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(prod);
        // The update sends the new prod_code P2 but no bom_ver, and the old_* keys match the
        // stored row. Expected result: V1 is taken from the stored row, giving "P2/V1".
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "001");
        row.setString("old_wplan_code", "W1");
        row.setString("old_bom_ver", "V1");
        row.setString("old_phase_code", "PH");
        row.setString("old_is_bonded", "n");
        row.setString("prod_code", "P2");
        row.setString("old_prod_code", "P1");
        DataTable table = new DataTable();
        table.add(row);
        model.update(table);
        // Each row is concatenated into one string, so the one-element list also proves that the
        // table still has exactly one plan.
        assertEquals(List.of("P2/V1"), db.jdbc.queryForList("select prod_code||'/'||bom_ver from bs_wplan", Map.of(), String.class));
    }

    @Test
    void generatedPlanTakesTheFirstSideOfTheSourceProduct() {
        // The stored first side for P1 in org 001 is 2.
        db.insert("bs_mtrl_smt", Map.of("org_code", "001", "mtrl_code", "P1", "first_bom_side", 2));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DataRowImpl source = new DataRowImpl();
        source.setString("org_code", "001");
        source.setString("prod_code", "P1");
        // The source row carries first_bom_side 0, which differs from the stored 2, so the final
        // value shows which of the two was used.
        source.setInt("first_bom_side", 0);
        source.setInt("mo_type", 0);
        source.setInt("wplan_stat", 0);
        source.setInt("wplan_src_type", 1);
        source.setString("is_outs", "n");
        source.setString("is_bonded", "n");
        source.setString("is_vm_wplan", "n");
        // These columns are placed on the source row as nulls, so they are present but carry no
        // value.
        for (String column : new String[] {"erp_mo", "pt_code", "sup_code", "remark"}) {
            source.setNull(column);
        }
        source.setNull("delivery_date");
        // The child row is the BOM node C1, taken from source plan W1, with a quantity of one and
        // today as both start and end.
        DataRowImpl child = new DataRowImpl();
        child.setString("org_code", "001");
        child.setString("bom_id", "B2");
        child.setString("src_bom_id", "W1");
        child.setString("prod_code", "C1");
        child.setString("phase_code", "PH");
        child.setNumeric("p_qty", BigDecimal.ONE);
        child.setDate("pbdate", now);
        child.setDate("pedate", now);
        Params params = new Params();
        params.setObject("bs_wplan", table(source));
        params.setObject("wplandataset", table(child));
        // No material rows are sent, so only the plan rows are inserted.
        params.setObject("mndataset", new DataTable());
        model.inSertBomTreeData(params);
        // Expected: 2 from bs_mtrl_smt rather than the source's 0, on the plan coded W2 by the
        // stub.
        assertEquals(List.of(2), db.jdbc.queryForList("select first_bom_side::int from bs_wplan where wplan_code = 'W2'", Map.of(),
                Integer.class));
    }

    @Test
    void optionTotalsAreCheckedPastOptionsWithoutADetail() {
        // The option at seq 1 has no matching bs_wplan_mn_mtrl detail.
        db.insert("bs_wplan_mn_mtrl_opts", Map.of("org_code", "001", "wplan_code", "W1", "seq", 1, "sub_seq", 1, "mtrl_code", "M1",
                "sku_mn_qty", 10));
        // Detail seq 2 needs tn_qty 100 but its only option holds sku_mn_qty 60. Because 60 ≠ 100,
        // the check must fail once it reaches seq 2.
        db.insert("bs_wplan_mn_mtrl", Map.of("org_code", "001", "wplan_code", "W1", "seq", 2, "mtrl_code", "M2", "main_code", "M2",
                "tn_qty", 100));
        db.insert("bs_wplan_mn_mtrl_opts", Map.of("org_code", "001", "wplan_code", "W1", "seq", 2, "sub_seq", 1, "mtrl_code", "M2",
                "sku_mn_qty", 60));
        // The submitted option row carries only seq 2, which marks that detail as touched.
        DataRowImpl opts = new DataRowImpl();
        opts.setLong("seq", 2L);
        DataRowImpl row = new DataRowImpl();
        row.setString("_update_type_", "update");
        row.setString("org_code", "001");
        row.setString("wplan_code", "W1");
        row.setObject("bs_wplan_mn_mtrl_opts", table(opts));
        // bs.msg.2306 is expected, which means the missing detail for seq 1 did not stop the check
        // before it reached seq 2.
        BusinessException e = assertThrows(BusinessException.class, () -> model.afterUpdate(table(row), DataRowImpl.create()));
        assertEquals("bs.msg.2306", e.getMessage());
    }

    /**
     * Wraps a single row in a DataTable, the shape the model methods take.
     */
    private static DataTable table(final DataRowImpl row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
