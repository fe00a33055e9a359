/*
 * Runs BsLpnRegDetailsModel.update on bs_lpn_reg with three saves: a new row that generates
 * labels, a save with only an edited row, and a new row after a deleted one. Each test builds its
 * own TestDb and log tables. Each wires the model with a mocked BsService, whose createLabelCode
 * supplies label codes, and a mocked BsOrgPrmService. Results are read back as lpn/quantity or
 * lpn/remark strings ordered by lpn.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnRegTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 标签登记 (明细): 新增行按张数生成标签, 每张数量取包装数量
 */
class BsLpnRegDetailsModelTest {

    @Test
    void labelsAreCreatedWhenPacksCoverLessThanTheQuantity() {
        TestDb db = new TestDb("t002_bs_lpn_reg_details");
        db.create(new BsLpnRegTable(), new ImsLogTable(), new ImsLogDataTable(), new ImsOrgTable());
        BsService bsService = mock(BsService.class);
        // Three codes, one for each of the lpn_qty 3 labels requested below.
        when(bsService.createLabelCode(any())).thenReturn(List.of("A1", "A2", "A3"));
        BsLpnRegDetailsModel model = db.wireModel(new BsLpnRegDetailsModel(), bsService, mock(BsOrgPrmService.class));

        DataRow insert = DataRowImpl.create();
        insert.setString("_update_type_", "insert");
        insert.setString("org_code", "O1");
        // mtrl_qtys 100 with pack_qty 30 over 3 labels: 3 × 30 = 90 covers less than 100, and each
        // label is still expected to hold 30.
        insert.setNumeric("mtrl_qtys", new BigDecimal(100));
        insert.setNumeric("pack_qty", new BigDecimal(30));
        insert.setInt("lpn_qty", 3);
        insert.setString("is_rma", "n");
        DataTable table = new DataTable();
        table.add(insert);
        model.update(table);

        // round(lpn_qty) turns the stored quantity into a whole number before it is joined to the
        // code, giving A1/30, A2/30, A3/30.
        assertEquals(List.of("A1/30", "A2/30", "A3/30"), db.jdbc.queryForList("select lpn||'/'||round(lpn_qty) from bs_lpn_reg order by lpn",
                Map.of(), String.class));
    }

    @Test
    void saveWithOnlyEditedRowsIsAccepted() {
        TestDb db = new TestDb("t002_bs_lpn_reg_details");
        db.create(new BsLpnRegTable(), new ImsLogTable(), new ImsLogDataTable(), new ImsOrgTable());
        // Seeds label L0 with quantity 5 so the save below has an existing row to edit.
        db.insert("bs_lpn_reg", Map.of("org_code", "O1", "lpn", "L0", "lpn_type", 1, "lpn_qty", 5, "is_rma", "n"));
        // BsService is left unstubbed because this save holds no new row.
        BsLpnRegDetailsModel model = db.wireModel(new BsLpnRegDetailsModel(), mock(BsService.class), mock(BsOrgPrmService.class));

        DataRow update = DataRowImpl.create();
        update.setString("_update_type_", "update");
        update.setString("old_lpn", "L0");
        update.setNull("old_remark");
        update.setString("remark", "x");
        DataTable table = new DataTable();
        table.add(update);
        model.update(table);

        // L0 keeps its code and gains remark x, and no other label appears.
        assertEquals(List.of("L0/x"), db.jdbc.queryForList("select lpn||'/'||coalesce(remark,'') from bs_lpn_reg order by lpn",
                Map.of(), String.class));
    }

    @Test
    void newRowAfterDeletedRowIsCreated() {
        TestDb db = new TestDb("t002_bs_lpn_reg_details");
        db.create(new BsLpnRegTable(), new ImsLogTable(), new ImsLogDataTable(), new ImsOrgTable());
        // Seeds L0 with quantity 5; the first row of the save deletes it.
        db.insert("bs_lpn_reg", Map.of("org_code", "O1", "lpn", "L0", "lpn_type", 1, "lpn_qty", 5, "is_rma", "n"));
        BsService bsService = mock(BsService.class);
        when(bsService.createLabelCode(any())).thenReturn(List.of("A1", "A2"));
        BsLpnRegDetailsModel model = db.wireModel(new BsLpnRegDetailsModel(), bsService, mock(BsOrgPrmService.class));

        DataRow delete = DataRowImpl.create();
        delete.setString("_update_type_", "delete");
        delete.setString("old_org_code", "O1");
        delete.setString("old_lpn", "L0");
        DataRow insert = DataRowImpl.create();
        insert.setString("_update_type_", "insert");
        insert.setString("org_code", "O1");
        // 60 over 2 labels of 30, so here the packs cover the quantity exactly.
        insert.setNumeric("mtrl_qtys", new BigDecimal(60));
        insert.setNumeric("pack_qty", new BigDecimal(30));
        insert.setInt("lpn_qty", 2);
        insert.setString("is_rma", "n");
        DataTable table = new DataTable();
        // The delete comes first, so the insert follows a row of another type in the same table.
        table.add(delete);
        table.add(insert);
        model.update(table);

        // L0 is gone, and only the two new labels remain at 30 each.
        assertEquals(List.of("A1/30", "A2/30"), db.jdbc.queryForList("select lpn||'/'||round(lpn_qty) from bs_lpn_reg order by lpn",
                Map.of(), String.class));
    }
}
