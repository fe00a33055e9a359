/*
 * Checks that BsLbeleModel.update saves an element when its lbele_code is sent unchanged, so the
 * per-organization uniqueness check does not count the element's own stored row. One element,
 * mo_code under O1, is seeded. An update row changing only the remark is then saved and the remark
 * read back.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLbeleTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 标签要素: 同一组织下要素代码不能与其他要素重复
 */
class BsLbeleModelTest {

    @Test
    void elementSentWithItsOwnCodeCanBeEdited() {
        TestDb db = new TestDb("t002_bs_lbele");
        db.create(new BsLbeleTable());
        db.insert("bs_lbele", Map.of("org_code", "O1", "lbele_code", "mo_code", "lbele_name", "mo"));
        BsLbeleModel model = db.wireModel(new BsLbeleModel());

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_lbele_code", "mo_code");
        row.setString("old_table_name", "bs_mo");
        // lbele_code repeats old_lbele_code, so the only stored row with that code is the one
        // being edited.
        row.setString("lbele_code", "mo_code");
        row.setNull("old_remark");
        row.setString("remark", "x");
        DataTable table = new DataTable();
        table.add(row);
        model.update(table);

        // The single stored element now has remark x, which shows the duplicate check let it
        // through.
        assertEquals(List.of("x"), db.jdbc.queryForList("select remark from bs_lbele", Map.of(), String.class));
    }
}
