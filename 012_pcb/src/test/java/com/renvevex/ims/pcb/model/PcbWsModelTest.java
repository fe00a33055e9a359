/*
 * Inserts one work setting with ws_seq 1, then renames it through PcbWsModel while passing that
 * same ws_seq as old_ws_seq, and checks that the rename is saved instead of the row clashing with
 * itself.
 */
package com.renvevex.ims.pcb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.pcb.dbinit.table.PcbWsDtTable;
import com.renvevex.ims.pcb.dbinit.table.PcbWsTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 作业设置: 修改名称时带着原 ws_seq, 不能把自己当成重复的 ws_seq
 */
class PcbWsModelTest {

    @Test
    void updateKeepingItsOwnSeqIsNoDuplicate() {
        TestDb db = new TestDb("t012_pcb_ws");
        db.create(new PcbWsTable(), new PcbWsDtTable());
        db.insert("pcb_ws", Map.of("org_code", "O1", "ws_code", "WS1", "ws_name", "A", "ws_seq", 1));
        PcbWsModel model = db.wireModel(new PcbWsModel());

        DataTable update = new DataTable();
        // The old_ fields identify the row being changed; only ws_name gets a new value.
        update.add(DataRowImpl.create().setString("_update_type_", "update").setString("old_org_code", "O1").setString("old_ws_code", "WS1")
                .setInt("old_ws_seq", 1).setString("ws_name", "B"));
        model.update(update);
        // Reading back B shows the duplicate check let the update through.
        assertEquals("B", db.jdbc.getJdbcTemplate().queryForObject("select ws_name from pcb_ws where ws_code='WS1'", String.class));
    }
}
