/*
 * Checks the duplicate test for the location rows of a custom style. The stored style C1 has seq 1
 * at L1/B1 and seq 2 at L2/B1. First, seq 2 is saved with only its remark changed, and this must
 * pass because the row is not compared with itself. Then seq 2 is moved to L1, the location that
 * seq 1 already uses with the same behavior, and this must raise the already-exists error. The
 * stubbed checkData reads the stored row, so the model compares against what the table really
 * holds.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsWpclCustomCssLocTable;
import com.renvevex.ims.bs.dbinit.table.BsWpclCustomCssTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 自定义样式位置行为: 只改备注时行本身不算重复, 改成别的行已用的位置与行为时仍报已存在
 */
class BsWpclCustomCssModelTest {

    @Test
    void locationRowIsComparedWithOtherRowsOnly() {
        TestDb db = new TestDb("t002_bs_wpcl_custom_css");
        db.create(new BsWpclCustomCssTable(), new BsWpclCustomCssLocTable());
        db.createKeyTable("vi_bs_wpcl_loc", "org_code", "loc_code");
        db.insert("bs_wpcl_custom_css", Map.of("custom_css_code", "C1", "custom_css_name", "C1"));
        db.insert("bs_wpcl_custom_css_loc", Map.of("org_code", "O1", "custom_css_code", "C1", "seq", 1, "loc_code", "L1", "behavior_code", "B1"));
        // Both rows share behavior B1 and differ only in location, so moving seq 2 to L1 would
        // make two rows with L1/B1.
        db.insert("bs_wpcl_custom_css_loc", Map.of("org_code", "O1", "custom_css_code", "C1", "seq", 2, "loc_code", "L2", "behavior_code", "B1"));
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // Returns the stored row that matches the org, style code and seq of the row passed in, so
        // the model sees the current values of seq 2.
        when(db.checkHelper.checkData(eq("bs_wpcl_custom_css_loc"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_wpcl_custom_css_loc where org_code=:org_code and custom_css_code=:custom_css_code and seq=:seq", (DataRow) inv.getArgument(1)));
        BsWpclCustomCssModel model = db.wireModel(new BsWpclCustomCssModel());

        // A remark-only change to seq 2 keeps L2/B1, a pair no other row holds, so the save goes
        // through.
        DataRow remark = locRow();
        remark.setNull("old_remark");
        remark.setString("remark", "x");
        model.update(table(remark));
        // This row sets no behavior_code, and loc_code moves from L2 to L1, the value seq 1
        // already has.
        DataRow loc = locRow();
        loc.setString("old_loc_code", "L2");
        loc.setString("loc_code", "L1");
        // The model reports the clash as a SystemException, and no part of that save is written.
        assertThrows(SystemException.class, () -> model.update(table(loc)));
        // Seq 1 is still L1 with no remark, and seq 2 is still L2 with remark x, so the failed
        // move left seq 2 where it was.
        assertEquals(List.of("L1/", "L2/x"), db.jdbc.queryForList(
                "select loc_code||'/'||coalesce(remark,'') from bs_wpcl_custom_css_loc order by seq", Map.of(), String.class));
    }

    /**
     * Addresses the existing seq 2 row through its old_ key fields, and each caller adds the
     * fields it changes.
     */
    private static DataRow locRow() {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_custom_css_code", "C1");
        row.setLong("old_seq", 2);
        return row;
    }

    /**
     * The parent style row also changes its remark, from null to y, and carries the location rows
     * under the bs_wpcl_custom_css_loc key.
     */
    private static DataTable table(final DataRow loc) {
        DataTable locs = new DataTable();
        locs.add(loc);
        DataRow css = DataRowImpl.create();
        css.setString("_update_type_", "update");
        css.setString("old_custom_css_code", "C1");
        css.setNull("old_remark");
        css.setString("remark", "y");
        css.setObject("bs_wpcl_custom_css_loc", locs);
        DataTable table = new DataTable();
        table.add(css);
        return table;
    }
}
