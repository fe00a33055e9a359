/*
 * Verifies that SmtSysplModel.update saves an edited remark on an existing line whose line_code
 * stays the same, using a TestDb schema that holds the smt_syspl and smt_syspl_dev tables. An L1
 * row is seeded first. The check helper's duplicate lookup is then stubbed to read from that same
 * schema, and the model is wired to the database. Finally one update row is applied and the stored
 * remark is read back.
 */
package com.renvevex.ims.smt.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.smt.dbinit.table.SmtSysplDevTable;
import com.renvevex.ims.smt.dbinit.table.SmtSysplTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 设备系统产线: 线别不变时, 已有的线别资料可以修改保存
 */
class SmtSysplModelTest {

    @Test
    void existingLineIsSavedWhenItsLineCodeIsKept() {
        TestDb db = new TestDb("t015_smt_syspl");
        db.create(new SmtSysplTable(), new SmtSysplDevTable());
        // The seeded L1 row is the record being edited. Its remark starts unset, which is why
        // old_remark below is null.
        db.insert("smt_syspl", Map.of("line_code", "L1", "org_code", "O1", "pl_code", "PL1", "devsys_type", 1));
        // line_code 的重复检查读已存的资料
        when(db.checkHelper.checkData(eq("smt_syspl"), any(DataRow.class), anyLong())).thenAnswer(inv -> db.masterDaoHelper()
                .selectOne("select * from smt_syspl where line_code=:line_code", (DataRow) inv.getArgument(1)));
        SmtSysplModel model = db.wireModel(new SmtSysplModel());

        DataRow row = DataRowImpl.create();
        // The old_* fields carry the values before the edit. Here old_line_code equals line_code,
        // which is the kept-code case named by the test.
        row.setString("_update_type_", "update");
        row.setString("old_line_code", "L1");
        row.setString("line_code", "L1");
        row.setString("old_remark", null);
        row.setString("remark", "R1");
        DataTable table = new DataTable();
        table.add(row);
        model.update(table);

        // The table holds one row, so a query with no where clause reads the L1 row.
        // queryForObject would throw if the update had left a second row.
        assertEquals("R1", db.jdbc.queryForObject("select remark from smt_syspl", Map.of(), String.class));
    }
}
