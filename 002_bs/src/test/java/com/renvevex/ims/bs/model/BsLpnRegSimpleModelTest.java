/*
 * Tests BsLpnRegSimpleModel.update on bs_lpn_reg, seeded in setUp with label L0 of org O1 before
 * each test. The mocked BsService returns A1 and A2 from createLabelCode, so an inserted row
 * asking for lpn_qty 2 should become those two labels. One test saves only an edited row. The
 * other saves a delete followed by an insert. Both read back every label as lpn/remark.
 */
package com.renvevex.ims.bs.model;

import static org.mockito.ArgumentMatchers.any;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 简易标签登记: 新增行按 lpn_qty 生成多张标签 (编号取标签规则), 同一次保存中的修改、删除行照常保存
 */
class BsLpnRegSimpleModelTest {

    private TestDb db;

    private BsLpnRegSimpleModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_lpn_reg_simple");
        db.create(new BsLpnRegTable(), new ImsLogTable(), new ImsLogDataTable());
        db.insert("bs_lpn_reg", Map.of("org_code", "O1", "lpn", "L0", "lpn_type", 1, "is_rma", "n"));
        BsService bsService = mock(BsService.class);
        // The stub ignores its argument and always returns these two codes.
        when(bsService.createLabelCode(any())).thenReturn(List.of("A1", "A2"));
        model = db.wireModel(new BsLpnRegSimpleModel(), bsService, mock(BsOrgPrmService.class));
    }

    @Test
    void saveWithOnlyEditedRowsIsAccepted() {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_lpn", "L0");
        row.setNull("old_remark");
        row.setString("remark", "x");
        // A save without any new row: only L0's remark is expected to change to x, and no label is
        // added.
        model.update(table(row));
        assertEquals(List.of("L0/x"), labels());
    }

    @Test
    void newRowAfterDeletedRowIsGenerated() {
        DataRow delete = DataRowImpl.create();
        // The delete names L0 through old_org_code and old_lpn.
        delete.setString("_update_type_", "delete");
        delete.setString("old_org_code", "O1");
        delete.setString("old_lpn", "L0");
        DataRow insert = DataRowImpl.create();
        insert.setString("_update_type_", "insert");
        insert.setString("org_code", "O1");
        // lpn_qty 2 matches the two codes the mock returns, one label each.
        insert.setInt("lpn_qty", 2);
        insert.setString("is_rma", "n");
        model.update(table(delete, insert));
        // L0 was deleted and the generated labels have no remark, so the list holds exactly A1/
        // and A2/.
        assertEquals(List.of("A1/", "A2/"), labels());
    }

    private static DataTable table(final DataRow... rows) {
        DataTable table = new DataTable();
        for (DataRow row : rows) {
            table.add(row);
        }
        return table;
    }

    /**
     * Lists each label as lpn/remark, with a null remark as empty, ordered by lpn.
     */
    private List<String> labels() {
        return db.jdbc.queryForList("select lpn||'/'||coalesce(remark,'') from bs_lpn_reg order by lpn", Map.of(), String.class);
    }
}
