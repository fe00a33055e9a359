/*
 * Checks that a save batch holding only an edited row is accepted and writes the edit. The row is
 * found by old_lpn L0 with old_remark null as the prior value, and afterwards the table must still
 * hold just L0, now with remark x, so no new label was added.
 */
package com.renvevex.ims.sup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.sup.dbinit.table.SupLpnRegTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 供应商LPN注册: 只修改已有标签的保存不生成标签, 修改照常写入
 */
class SupLpnRegModelTest {

    @Test
    void saveWithOnlyEditedRowsIsAccepted() {
        TestDb db = new TestDb("zt_sup_lpn_reg");
        db.create(new SupLpnRegTable(), new ImsLogTable(), new ImsLogDataTable());
        db.insert("sup_lpn_reg", Map.of("org_code", "O1", "lpn", "L0"));
        SupLpnRegModel model = db.wireModel(new SupLpnRegModel());

        DataRow update = DataRowImpl.create();
        update.setString("_update_type_", "update");
        update.setString("old_lpn", "L0");
        update.setNull("old_remark");
        update.setString("remark", "x");
        DataTable table = new DataTable();
        table.add(update);
        model.update(table);

        assertEquals(List.of("L0/x"), db.jdbc.queryForList("select lpn||'/'||coalesce(remark,'') from sup_lpn_reg", Map.of(), String.class));
    }
}
