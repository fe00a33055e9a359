/*
 * Creates every table a device insert may touch and wires BsDevModel with a mocked GrantHelper. It
 * inserts one device and reads back bs_dev_pcb. The expected D1/0/n joins dev_code, fall_qty cast
 * to an integer, and is_hold with slashes.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsDevAgvTable;
import com.renvevex.ims.bs.dbinit.table.BsDevJointTable;
import com.renvevex.ims.bs.dbinit.table.BsDevLiftTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMasTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdTable;
import com.renvevex.ims.bs.dbinit.table.BsDevPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 设备维护: 新增设备时带一行 PCB 属性 (落料数 0、未 HOLD), 设备上料、HOLD 与 NCN 都要找它
 */
class BsDevModelTest {

    @Test
    void newDeviceGetsItsPcbRow() {
        TestDb db = new TestDb("t002_bs_dev");
        db.create(new BsDevTable(), new BsDevJointTable(), new BsDevAgvTable(), new BsDevLiftTable(), new BsDevMasTable(), new BsDevPcbTable(),
                new BsDevMdTable(), new ImsOrgTable());
        // GrantHelper is a bare Mockito mock, so every call the model makes on it returns Mockito
        // defaults.
        BsDevModel model = db.wireModel(new BsDevModel(), mock(GrantHelper.class));

        DataRow device = DataRowImpl.create();
        device.setString("_update_type_", "insert");
        device.setString("org_code", "001");
        device.setString("dev_code", "D1");
        device.setString("dev_name", "Dev 1");
        // dmd_code M1 has no row in the empty bs_dev_md table, yet the insert is expected to
        // succeed.
        device.setString("dmd_code", "M1");
        device.setInt("dmd_type", 1);
        device.setString("is_bjoint", "n");
        DataTable devices = new DataTable();
        devices.add(device);
        model.update(devices);
        // The ::int cast turns fall_qty into a plain 0 for the string comparison. Exactly one row
        // is expected for the one inserted device.
        assertEquals(List.of("D1/0/n"), db.jdbc.queryForList("select dev_code||'/'||fall_qty::int||'/'||is_hold from bs_dev_pcb", Map.of(), String.class));
    }
}
