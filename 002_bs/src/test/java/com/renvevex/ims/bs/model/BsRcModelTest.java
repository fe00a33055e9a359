/*
 * Checks that a red-card range row moved to item 5 is tested against the card's other ranges under
 * its new item. The seeded card RC1 has an item 1 row and an item 3 row. Moving the item 1 row to
 * 5 must fail, because items 3 and 5 exclude each other. Moving the item 3 row itself to 5 must
 * pass, because its own old item does not count as a conflict. rangeToFive builds the nested
 * master-plus-detail table that the model saves.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsRcRangeTable;
import com.renvevex.ims.bs.dbinit.table.BsRcTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 红牌使用范围: 范围项目 3 与 5 互斥, 修改行的项目时按新项目检查, 行本身原来的项目不算冲突
 */
class BsRcModelTest {

    @Test
    void rangeItemChangedToFiveIsCheckedAgainstItemThree() {
        TestDb db = new TestDb("t002_bs_rc");
        db.create(new BsRcTable(), new BsRcRangeTable());
        db.insert("bs_rc", Map.of("org_code", "O1", "rc_code", "RC1", "mtrl_code", "M1"));
        db.insert("bs_rc_range", Map.of("org_code", "O1", "rc_code", "RC1", "rc_range_item", 1, "rc_range_value", "C1"));
        // This item 3 row is the one that blocks any other row from becoming item 5.
        db.insert("bs_rc_range", Map.of("org_code", "O1", "rc_code", "RC1", "rc_range_item", 3, "rc_range_value", "MO1"));
        GrantHelper grantHelper = mock(GrantHelper.class);
        // The mock reports WMS as enabled for every grant check made through this helper.
        when(grantHelper.enableWms()).thenReturn(true);
        BsRcModel model = db.wireModel(new BsRcModel(), grantHelper);
        // 本模型与框架各有一个 columnMapHelper 字段, 按名称注入只放进本模型的那个
        ReflectionTestUtils.setField(model, MasterDataModel.class, "columnMapHelper", mock(ColumnMapHelper.class), ColumnMapHelper.class);

        // The update changes the item 1/C1 row to 5/N1 while RC1 still has its item 3 row, so the
        // model rejects it with message key bs.msg.0737.
        assertEquals("bs.msg.0737", assertThrows(BusinessException.class, () -> model.update(rangeToFive(1, "C1"))).getMessage());
        // Here the row being changed is the item 3 row itself, so after the move no item 3 remains
        // beside item 5 and the update is accepted.
        model.update(rangeToFive(3, "MO1"));
        // Concatenates item and value per row; item 1 still reads C1, which shows the rejected
        // first update left that row unchanged, while the old item 3 row now reads 5/N1.
        assertEquals(List.of("1/C1", "5/N1"), db.jdbc.queryForList(
                "select rc_range_item||'/'||rc_range_value from bs_rc_range order by rc_range_item", Map.of(), String.class));
    }

    /**
     * The old_ fields find the existing detail row by card and by its old item and value, and the
     * new fields move it to 5/N1.
     */
    private static DataTable rangeToFive(final int oldItem, final String oldValue) {
        DataRow range = DataRowImpl.create();
        range.setString("_update_type_", "update");
        range.setString("old_org_code", "O1");
        range.setString("old_rc_code", "RC1");
        range.setInt("old_rc_range_item", oldItem);
        range.setString("old_rc_range_value", oldValue);
        range.setInt("rc_range_item", 5);
        range.setString("rc_range_value", "N1");
        DataTable ranges = new DataTable();
        ranges.add(range);
        // The master row's only change is remark, from null to x, so the save reaches the nested
        // ranges held under the bs_rc_range key.
        DataRow rc = DataRowImpl.create();
        rc.setString("_update_type_", "update");
        rc.setString("old_org_code", "O1");
        rc.setString("old_rc_code", "RC1");
        rc.setInt("old_rc_type", 0);
        rc.setInt("old_rc_stat", 0);
        rc.setString("old_mtrl_code", "M1");
        rc.setNull("old_remark");
        rc.setString("remark", "x");
        rc.setObject("bs_rc_range", ranges);
        DataTable table = new DataTable();
        table.add(rc);
        return table;
    }
}
