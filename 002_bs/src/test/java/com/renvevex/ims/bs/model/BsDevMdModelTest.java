/*
 * Seeds device model D1 with two positions that share pos_seq 1 under different sub codes, S1 and
 * S2. It then updates the S2 position so its sub code becomes S1. The nested update travels inside
 * a header update that changes only the remark. The model must refuse it with a business error,
 * because S1 with seq 1 would then occur twice.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsDevMdHkTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdPosTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdSilkTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 设备型号: 同一型号下站位的 Sub Code 与站位序号组合不能重复, 只改 Sub Code 时也检查
 */
class BsDevMdModelTest {

    @Test
    void positionMovedOntoUsedSubCodeAndSeqIsRefused() {
        TestDb db = new TestDb("t002_bs_dev_md");
        db.create(new BsDevMdTable(), new BsDevMdPosTable(), new BsDevMdSmtTable(), new BsDevMdSilkTable(), new BsDevMdHkTable());
        db.insert("bs_dev_md", Map.of("org_code", "O1", "dmd_code", "D1", "dmd_type", 1, "is_vm_dev", "n"));
        db.insert("bs_dev_md_pos", Map.of("org_code", "O1", "dmd_code", "D1", "sub_code", "S1", "pos_code", "P1", "pos_seq", 1));
        // Both positions use pos_seq 1; right now they differ only by sub code.
        db.insert("bs_dev_md_pos", Map.of("org_code", "O1", "dmd_code", "D1", "sub_code", "S2", "pos_code", "P2", "pos_seq", 1));
        BsDevMdModel model = db.wireModel(new BsDevMdModel());

        DataRow pos = DataRowImpl.create();
        pos.setString("_update_type_", "update");
        pos.setString("old_org_code", "O1");
        pos.setString("old_dmd_code", "D1");
        pos.setString("old_sub_code", "S2");
        pos.setString("old_pos_code", "P2");
        pos.setInt("old_pos_seq", 1);
        // Only sub_code changes while pos_code P2 and pos_seq 1 stay, so the new pair S1/1
        // collides with the first position.
        pos.setString("sub_code", "S1");
        DataTable positions = new DataTable();
        positions.add(pos);
        DataRow dev = DataRowImpl.create();
        dev.setString("_update_type_", "update");
        dev.setString("old_org_code", "O1");
        dev.setString("old_dmd_code", "D1");
        dev.setInt("old_dmd_type", 1);
        dev.setString("old_is_vm_dev", "n");
        dev.setNull("old_remark");
        // The header changes only its remark, so any refusal must come from the nested position
        // rows.
        dev.setString("remark", "x");
        dev.setObject("bs_dev_md_pos", positions);
        DataTable table = new DataTable();
        table.add(dev);

        // Any BusinessException passes; the message key is not checked.
        assertThrows(BusinessException.class, () -> model.update(table));
    }
}
