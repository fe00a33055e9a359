/*
 * Checks the urgent-material update path against a table seeded with U1 (M1 with contract P1) and
 * U2 (M2 with no contract). Update rows identify the record by old_urgent_code and old_org_code
 * and carry only the fields being sent. The uniqueness check on organisation, material and
 * contract must fill unsent fields from the stored row and skip the row being updated.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsUrgentMtrlTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 加急物料维护: 修改时按 组织+物料+合同 校验唯一, 未送出的栏位取原记录的值, 且不与自己比较
 */
class BsUrgentMtrlModelTest {

    private TestDb db;

    private BsUrgentMtrlModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_urgent_mtrl");
        db.create(new BsUrgentMtrlTable(), new BsMtrlTable(), new ImsOrgTable());
        model = db.wireModel(new BsUrgentMtrlModel());
        // U1 has contract P1 and U2 has none; on organisation and material alone, the two would
        // clash once U1 becomes M2.
        db.insert("bs_urgent_mtrl", Map.of("urgent_code", "U1", "org_code", "001", "mtrl_code", "M1", "po_code", "P1"));
        db.insert("bs_urgent_mtrl", Map.of("urgent_code", "U2", "org_code", "001", "mtrl_code", "M2"));
    }

    @Test
    void updateSendingTheUnchangedMaterialIsSaved() {
        DataRow row = update("U2");
        row.setString("mtrl_code", "M2");
        row.setString("old_mtrl_code", "M2");
        row.setString("remark", "r");
        // The material stays M2, and the only stored M2 record is U2 itself, so comparing U2 with
        // itself would report a duplicate.
        model.update(table(row));
        assertEquals(List.of("r"), db.jdbc.queryForList("select remark from bs_urgent_mtrl where urgent_code = 'U2'", Map.of(), String.class));
    }

    @Test
    void changedMaterialKeepsTheStoredContract() {
        // U1 带合同 P1 改为物料 M2: 与无合同的 U2 不重复
        DataRow row = update("U1");
        row.setString("mtrl_code", "M2");
        row.setString("old_mtrl_code", "M1");
        // po_code is not sent, so the stored P1 is used: 001/M2/P1 differs from U2's 001/M2 with
        // no contract.
        model.update(table(row));
        assertEquals(List.of("M2/P1"), db.jdbc.queryForList("select mtrl_code||'/'||po_code from bs_urgent_mtrl where urgent_code = 'U1'",
                Map.of(), String.class));
    }

    private static DataRow update(final String urgentCode) {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_urgent_code", urgentCode);
        row.setString("old_org_code", "001");
        return row;
    }

    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
