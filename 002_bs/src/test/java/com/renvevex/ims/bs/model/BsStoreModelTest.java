/*
 * Checks that the store model keeps one bs_store_pcb row per store, in step with store inserts,
 * updates and deletes. store builds change rows keyed the way the model expects: new keys for
 * insert and old_ keys otherwise. lineEdge reads the PCB table back as store/flag strings after
 * each batch.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsStorePcbTable;
import com.renvevex.ims.bs.dbinit.table.BsStoreTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 仓库维护: 每个仓库带一行 PCB 属性 (线边仓, 默认 n), 修改时一并修改, 删除仓库时一并删除
 */
class BsStoreModelTest {

    @Test
    void storeKeepsItsLineEdgeRowUntilDeleted() {
        TestDb db = new TestDb("t002_bs_store");
        db.create(new BsStoreTable(), new BsStorePcbTable(), new ImsOrgTable());
        // Key-only tables under these names let the model's statements against them run; they stay
        // empty.
        db.createKeyTable("bs_lpn_stock", "org_code", "store_code");
        db.createKeyTable("bs_storeloc", "org_code", "store_code");
        BsStoreModel model = db.wireModel(new BsStoreModel());

        DataTable insert = new DataTable();
        insert.add(store("insert", "S1").setString("is_line_edge", "y"));
        // S2 sends no is_line_edge, so its PCB row shows the default n.
        insert.add(store("insert", "S2"));
        model.update(insert);
        assertEquals(List.of("S1/y", "S2/n"), lineEdge(db));

        DataTable update = new DataTable();
        update.add(store("update", "S2").setString("is_line_edge", "y"));
        DataTable delete = new DataTable();
        delete.add(store("delete", "S1"));
        model.update(update);
        // The update and the delete go in as separate batches; after both, S1's PCB row is gone
        // and S2 reads y.
        model.update(delete);
        assertEquals(List.of("S2/y"), lineEdge(db));
    }

    private static DataRow store(final String updateType, final String storeCode) {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", updateType);
        if ("insert".equals(updateType)) {
            row.setString("org_code", "001");
            row.setString("store_code", storeCode);
            row.setString("store_name", storeCode);
            row.setString("erp_store_code", storeCode);
        } else {
            row.setString("old_org_code", "001");
            row.setString("old_store_code", storeCode);
        }
        return row;
    }

    private static List<String> lineEdge(final TestDb db) {
        // Ordering by store_code keeps the list comparison stable.
        return db.jdbc.queryForList("select store_code||'/'||is_line_edge from bs_store_pcb order by store_code", Map.of(), String.class);
    }
}
