/*
 * Runs BsMoLbtypeModel's private modifyCheck with a parameter row that carries one deleted
 * standard-accessory line. It checks that a delete entry is written to ims_log and that the line
 * is gone from bs_mo_lb_stdacc. The order M1 and accessory A1 are seeded first. The deleted line
 * is read back from the table, so it holds every stored column, and is then flagged for deletion
 * with mo_tpwp_id cleared.
 */
package com.renvevex.ims.bs.model;

import static com.renvevex.ims.bs.model.BsMoModelTestSupport.checkMoFromTable;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMoLbStdaccTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTpwpTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 工单标签设定: 标记删除的标准附件行记为删除日志
 */
class BsMoLbtypeModelTest {

    @Test
    void accessoryRowFlaggedForDeletionIsLoggedAsDeleted() {
        TestDb db = new TestDb("t002_bs_mo_lbtype");
        db.create(new BsMoTable(), new BsMoTpwpTable(), new BsMoLbStdaccTable(), new ImsLogTable(), new ImsLogDataTable());
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "M1", "include_pos", 0));
        // TP1 is stored as mo_tpwp_id, but the row sent back has it cleared, so the delete has to
        // work without that column.
        db.insert("bs_mo_lb_stdacc", Map.of("bs_mo_lb_stdacc_id", "A1", "org_code", "001", "mo_code", "M1", "mo_tpwp_id", "TP1",
                "sub_lbtype_code", "L1"));
        checkMoFromTable(db);
        BsMoLbtypeModel model = db.wireModel(new BsMoLbtypeModel());

        // 表格送回的删除行: 工序以 chk_wp_code 表示, mo_tpwp_id 未解析
        DataRow acc = db.masterDaoHelper().selectOne("select * from bs_mo_lb_stdacc", DataRowImpl.create());
        // Marks the line read from the table as a delete, the way the grid sends it back.
        acc.setString("_update_type_", "delete");
        acc.setString("mo_tpwp_id", null);
        DataTable accs = new DataTable();
        accs.add((DataRowImpl) acc);
        DataRow params = DataRowImpl.create();
        // The header is identified only by old_org_code and old_mo_code.
        params.setString("old_org_code", "001");
        params.setString("old_mo_code", "M1");
        params.setObject("bs_mo_lb_stdacc", accs);
        // modifyCheck is private, so it is called through ReflectionTestUtils.
        ReflectionTestUtils.invokeMethod(model, "modifyCheck", params);

        // Exactly one log entry is written, with log_type d, which the test name treats as the
        // deletion log.
        assertEquals(List.of("d"), db.jdbc.queryForList("select log_type from ims_log", Map.of(), String.class));
        // The accessory line was removed along with the log entry.
        assertEquals(0, db.jdbc.queryForObject("select count(*) from bs_mo_lb_stdacc", Map.of(), Integer.class));
    }
}
