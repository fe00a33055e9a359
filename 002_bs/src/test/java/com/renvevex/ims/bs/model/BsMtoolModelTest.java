/*
 * Checks that updating a fixture whose manufacturer serial stays SN1 is saved rather than being
 * flagged as a duplicate of itself. The update changes only the remark, which is then read back.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMtoolTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 治具维护: 修改带厂商序列号的治具时, 序列号不变不算与自己重复
 */
class BsMtoolModelTest {

    @Test
    void updateKeepingItsOwnSerialIsAccepted() {
        TestDb db = new TestDb("t002_bs_mtool");
        db.create(new BsMtoolTable());
        db.insert("bs_mtool", Map.of("org_code", "001", "mmd_code", "MD1", "mtool_code", "T1", "mtool_name", "T1", "mf_dev_sn", "SN1"));
        BsMtoolModel model = db.wireModel(new BsMtoolModel());

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "001");
        row.setString("old_mtool_code", "T1");
        // mf_dev_sn equals old_mf_dev_sn. In this case a uniqueness lookup on the serial would
        // find the very record being edited.
        row.setString("mf_dev_sn", "SN1");
        row.setString("old_mf_dev_sn", "SN1");
        row.setString("remark", "checked");
        // old_remark is null because the inserted row never set a remark.
        row.setString("old_remark", null);
        DataTable rows = new DataTable();
        rows.add((DataRowImpl) row);
        model.update(rows);
        // Reading back "checked" shows that the update went through without a duplicate error.
        assertEquals("checked", db.jdbc.queryForObject("select remark from bs_mtool", Map.of(), String.class));
    }
}
