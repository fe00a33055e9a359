/*
 * Calls the wave model's before-update hook for one deleted assignment row and checks that only
 * that assignment leaves the database. Two assignments of the same wave are seeded, and the parent
 * wave row is passed unchanged. The surviving row must be the other assignment.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.wms.dbinit.table.WmsWaveEmpTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 波次维护: 分派页签删除一行分派时只删该行, 同波次的其他分派保留
 */
class WmsWaveModelTest {

    @Test
    void deletingOneAssignmentKeepsTheOthersOfTheWave() {
        TestDb db = new TestDb("t001_wms_wave");
        db.create(new WmsWaveEmpTable());
        // E1 and E2 share org, wave, assignee and store, so only the id tells them apart.
        for (String id : new String[]{"E1", "E2"}) {
            db.insert("wms_wave_emp", Map.of("wms_wave_emp_id", id, "org_code", "001", "wave_code", "W1", "ptask_by", "u1", "store_code", "S1"));
        }
        WmsWaveModel model = db.wireModel(new WmsWaveModel());

        // 波次表头不变, 分派子表删除 E1 一行
        DataRow wave = DataRowImpl.create().setString("_update_type_", "update").setString("old_org_code", "001").setString("old_wave_code", "W1");
        // The deleted row carries its own old id plus the old wave keys, so a delete keyed on the
        // wave alone would match both rows.
        DataRow emp = DataRowImpl.create().setString("_update_type_", "delete").setString("old_wms_wave_emp_id", "E1")
                .setString("old_org_code", "001").setString("old_wave_code", "W1");
        DataTable emps = new DataTable();
        emps.add(emp);
        // The hook is called directly with the child model, its table, the parent wave row, the
        // changed row and the "delete" type.
        model.beforeUpdateRow(new UpdateRowEventObject(model.getModel("wms_wave_emp"), emps, wave, emp, "delete"));

        // Only E2 may remain.
        assertEquals(List.of("E2"), db.jdbc.queryForList("select wms_wave_emp_id from wms_wave_emp", Map.of(), String.class));
    }
}
