/*
 * Tests that BsWpparmModel.update rejects a batch in which a later row would duplicate a stored
 * org, product, route and process combination. The first row of the batch is a harmless update, so
 * the expected exception can only come from the second row.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsWpparmTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 产品工序参数配置: 保存后 组织+产品+工艺路线+工序 只能有一笔, 一次保存多笔时每笔都检查
 */
class BsWpparmModelTest {

    @Test
    void secondRowOfARequestMayNotDuplicateAStoredCombination() {
        TestDb db = new TestDb("t002_bs_wpparm");
        db.create(new BsWpparmTable());
        // Three stored configurations, C1 to C3, for O1/P1 on processes W1 to W3, all with no
        // tp_code.
        for (int i = 1; i <= 3; i++) {
            db.insert("bs_wpparm", Map.of("prod_wpparm_code", "C" + i, "org_code", "O1", "prod_code", "P1", "wp_code", "W" + i));
        }
        BsWpparmModel model = db.wireModel(new BsWpparmModel());

        DataTable table = new DataTable();
        // C1 changes only its remark, so it passes the duplicate check.
        table.add(update("C1", "W1"));
        // C3 改为与 C2 相同的工序
        DataRow row = update("C3", "W3");
        // Moving C3 to W2 gives it the same O1/P1/W2 values as C2, with both tp_code values null,
        // so the check must fail on this row.
        row.setString("wp_code", "W2");
        table.add(row);
        BusinessException e = assertThrows(BusinessException.class, () -> model.update(table));
        assertEquals("common.record.multi.column.exists", e.getMessage());
    }

    private static DataRowImpl update(final String code, final String wpCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("_update_type_", "update");
        row.setString("old_prod_wpparm_code", code);
        row.setString("old_org_code", "O1");
        row.setString("old_prod_code", "P1");
        row.setString("old_wp_code", wpCode);
        // The old tp_code is sent as null to match the stored rows, which have none.
        row.setNull("old_tp_code");
        row.setString("remark", "r");
        return row;
    }
}
