/*
 * Walks one defect item through an insert and a delete, and checks that bs_ng_item_pcb follows it.
 * Inserting NG1 creates a PCB row with ng_item_type 0, and deleting NG1 leaves no PCB rows behind.
 * Both steps go through update with a single-row table.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsNgItemPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsNgItemTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 不良项目维护: 每个不良项目带一行 PCB 属性 (缺陷分类), 删除项目时一并删除
 */
class BsNgItemModelTest {

    @Test
    void defectItemKeepsItsPcbRowUntilDeleted() {
        TestDb db = new TestDb("t002_bs_ng_item");
        db.create(new BsNgItemTable(), new BsNgItemPcbTable(), new ImsOrgTable());
        // The QC table holds only key columns and is left empty, so no QC record refers to NG1
        // when it is deleted.
        db.createKeyTable("mes_mo_lbwp_qc", "org_code", "ng_item_code");
        BsNgItemModel model = db.wireModel(new BsNgItemModel());

        DataRow item = DataRowImpl.create();
        item.setString("_update_type_", "insert");
        item.setString("org_code", "001");
        item.setString("ng_item_code", "NG1");
        item.setString("ng_item_name", "Short");
        model.update(table(item));
        // The insert sends no PCB fields, so ng_item_type 0 is filled in without the caller
        // supplying it.
        assertEquals(List.of("NG1/0"), db.jdbc.queryForList("select ng_item_code||'/'||ng_item_type from bs_ng_item_pcb", Map.of(), String.class));

        DataRow delete = DataRowImpl.create();
        delete.setString("_update_type_", "delete");
        delete.setString("old_org_code", "001");
        // A delete row identifies the item only through its old_ keys.
        delete.setString("old_ng_item_code", "NG1");
        model.update(table(delete));
        assertEquals(0, db.jdbc.queryForObject("select count(*) from bs_ng_item_pcb", Map.of(), Integer.class));
    }

    /**
     * Wraps one row in a DataTable, which is the shape update takes.
     */
    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
