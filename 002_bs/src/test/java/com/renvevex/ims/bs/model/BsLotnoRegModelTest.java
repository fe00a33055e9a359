/*
 * Saves mixed insert and update rows through BsLotnoRegModel.update in both orders and checks the
 * stored lot numbers and remarks. setUp reseeds lot L0 with id R0 before each test.
 * BsService.createLabelCode is mocked to return A1 and A2, so the inserted row should become two
 * lots with those numbers. The two tests differ only in row order, so together they check that the
 * new row's position stops neither row from being saved.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLotnoRegTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 批号登记: 新增行按 LPN 箱数生成批号 (编号取批号规则), 同一次保存中的修改行照常保存
 */
class BsLotnoRegModelTest {

    private TestDb db;

    private BsLotnoRegModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_lotno_reg");
        db.create(new BsLotnoRegTable(), new ImsLogTable(), new ImsLogDataTable(), new ImsOrgTable());
        db.insert("bs_lotno_reg", Map.of("lotno_reg_id", "R0", "org_code", "O1", "lotno", "L0"));
        BsService bsService = mock(BsService.class);
        // The mock ignores its argument, so it returns the same pair whatever the model passes;
        // two codes match lpn_qty 2.
        when(bsService.createLabelCode(any())).thenReturn(List.of("A1", "A2"));
        model = db.wireModel(new BsLotnoRegModel(), bsService, mock(BsOrgPrmService.class));
    }

    @Test
    void newRowFollowedByEditedRowIsGenerated() {
        model.update(table(insert(), update()));
        // A1/ and A2/ are the generated lots with no remark, and L0/x is the edited row, sorted by
        // lotno.
        assertEquals(List.of("A1/", "A2/", "L0/x"), lotnos());
    }

    @Test
    void editedRowFollowedByNewRowIsGenerated() {
        model.update(table(update(), insert()));
        // The same three entries are expected when the edited row comes first.
        assertEquals(List.of("A1/", "A2/", "L0/x"), lotnos());
    }

    /**
     * New row with no material and no lot number, lotno_qty 10 and lpn_qty 2, so its lot numbers
     * have to come from createLabelCode.
     */
    private static DataRow insert() {
        DataRow insert = DataRowImpl.create();
        insert.setString("_update_type_", "insert");
        insert.setString("org_code", "O1");
        insert.setNull("mtrl_code");
        insert.setNull("lotno");
        insert.setInt("lotno_qty", 10);
        insert.setInt("lpn_qty", 2);
        return insert;
    }

    /**
     * Edit row naming stored record R0 that only sets remark x.
     */
    private static DataRow update() {
        DataRow update = DataRowImpl.create();
        update.setString("_update_type_", "update");
        update.setString("old_lotno_reg_id", "R0");
        update.setNull("old_remark");
        update.setString("remark", "x");
        return update;
    }

    private static DataTable table(final DataRow... rows) {
        DataTable table = new DataTable();
        for (DataRow row : rows) {
            table.add(row);
        }
        return table;
    }

    /**
     * Lists each lot as lotno/remark, with a null remark shown as empty and rows in lotno order,
     * so generated and edited rows compare in one list.
     */
    private List<String> lotnos() {
        return db.jdbc.queryForList("select lotno||'/'||coalesce(remark,'') from bs_lotno_reg order by lotno", Map.of(), String.class);
    }
}
