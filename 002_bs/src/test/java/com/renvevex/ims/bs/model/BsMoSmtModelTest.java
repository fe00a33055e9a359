/*
 * Exercises the batch deletion of SMT work orders through delMo. It takes a DataTable of rows
 * under the dsdelmo key and returns a summary row with total_success_count. Each test inserts
 * orders and gives some of them packing records in bs_mn_lpn. It then checks, through the mocked
 * BsService, which orders reach bsInnerDelMo. setUp rebuilds the schema and stubs the order check
 * before it wires the model, so every test starts from empty tables.
 */
package com.renvevex.ims.bs.model;

import static com.renvevex.ims.bs.model.BsMoModelTestSupport.checkMoFromTable;
import static com.renvevex.ims.bs.model.BsMoModelTestSupport.mo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgWpTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTfTable;
import com.renvevex.ims.bs.dbinit.table.BsQueueTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SMT 工单批量删除: 前面工单未通过检查不影响后面的工单; 按计划删除时逐张检查计划下的工单
 */
class BsMoSmtModelTest {

    private TestDb db;

    private BsService bsService;

    private BsMoSmtModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_mo_smt");
        db.create(new BsMoTable(), new BsMoSmtTable(), new BsMnLpnTable(), new BsMoProgTable(), new BsMoProgWpTable(), new BsMoTfTable(),
                new BsQueueTable(), new BsWplanTable());
        db.createKeyTable("mes_mo_lb", "org_code", "mo_code");
        checkMoFromTable(db);
        bsService = mock(BsService.class);
        model = db.wireModel(new BsMoSmtModel(), bsService);
    }

    /**
     * Wraps the given rows in the params shape that delMo reads and returns its summary row.
     */
    private DataRow delMo(final DataRow... rows) {
        DataTable dsDelMo = new DataTable();
        dsDelMo.addRows(Arrays.asList(rows));
        Params params = new Params();
        params.setObject("dsdelmo", dsDelMo);
        return model.delMo(params);
    }

    private static DataRow row(final String moCode, final String wplanCode) {
        // Adds bom_side 0 to the shared row. The chained call relies on setInt returning the row
        // it changed.
        return BsMoModelTestSupport.row(moCode, wplanCode).setInt("bom_side", 0);
    }

    @Test
    void failedOrderDoesNotBlockLaterOrders() {
        mo(db, "M1", "W1", "n");
        mo(db, "M2", "W2", "n");
        // A bs_mn_lpn row whose mn_code is M1 is what makes M1 fail the delete check.
        db.insert("bs_mn_lpn", Map.of("org_code", "001", "mn_code", "M1"));

        // Both rows carry an empty plan code, so each order is checked on its own. M1 fails, and
        // M2 after it must still be deleted.
        DataRow result = delMo(row("M1", ""), row("M2", ""));
        assertEquals(1, result.getInt("total_success_count"));
        // The matchers pick the call by its mo_code, so the two verifications count M1 and M2
        // separately.
        verify(bsService, never()).bsInnerDelMo(argThat(row -> "M1".equals(row.getString("mo_code"))));
        verify(bsService, times(1)).bsInnerDelMo(argThat(row -> "M2".equals(row.getString("mo_code"))));
    }

    @Test
    void planIsKeptWhenAnotherOrderOfItHasPackingRecords() {
        mo(db, "M1", "W1", "n");
        mo(db, "M2", "W1", "n");
        // Only M2 has packing records, yet the delete request names M1 under plan W1.
        db.insert("bs_mn_lpn", Map.of("org_code", "001", "mn_code", "M2"));

        // Deleting by plan W1 checks every order in that plan. M2's packing record therefore fails
        // the whole request, and nothing reaches bsInnerDelMo, not even M1.
        DataRow result = delMo(row("M1", "W1"));
        assertEquals(0, result.getInt("total_success_count"));
        verify(bsService, never()).bsInnerDelMo(any());
    }
}
