/*
 * Checks that a drawing return covering two issue rows records each row's own outstanding
 * quantity. For drawing D1, G1 has 6 issued and 1 returned, leaving 5 open, and G2 has 4 issued
 * and none returned. Returning 9 = 5 + 4 must write two return records of 5 and 4, not 9 on each.
 */
package com.renvevex.ims.common.service.mas.drawmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasDrawGetTable;
import com.renvevex.ims.mas.dbinit.table.MasDrawResTable;
import com.renvevex.ims.mas.dbinit.table.MasWpDrawTable;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * 图纸归还保存: 选了多笔领用时, 每笔归还记录记其本身的未还数量
 */
class MasDrawResServiceTest {

    @Test
    void receiptOfTwoGetRowsRecordsEachRowsRemainder() {
        TestDb db = new TestDb("zt_c_mas_draw_res");
        db.create(new MasWpDrawTable(), new MasDrawGetTable(), new MasDrawResTable());
        db.insert("mas_wp_draw", Map.of("org_code", "001", "draw_code", "D1", "draw_name", "D1", "draw_get_qty", 10));
        db.insert("mas_draw_get", Map.of("draw_get_id", "G1", "org_code", "001", "draw_code", "D1", "get_stat", 2, "get_qty", 6, "t_res_qty", 1));
        db.insert("mas_draw_get", Map.of("draw_get_id", "G2", "org_code", "001", "draw_code", "D1", "get_stat", 1, "get_qty", 4, "t_res_qty", 0));
        UuidHelper uuidHelper = mock(UuidHelper.class);
        // Random ids give the two return records different draw_res identifiers.
        when(uuidHelper.next()).thenAnswer(inv -> UUID.randomUUID().toString().substring(0, 20));
        MasDrawResService service = db.wire(new MasDrawResService(), uuidHelper);

        // Ordered by draw_get_id, so G1 comes first in the table the service receives.
        DataTable gets = db.masterDaoHelper().select("select * from mas_draw_get order by draw_get_id", DataRowImpl.create());
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("draw_code", "D1").setString("res_by", "E1")
                .setInt("res_qty", 9);
        params.setObject("mas_wp_draw_row", db.masterDaoHelper().selectOne("select * from mas_wp_draw", DataRowImpl.create()));
        params.setObject("mas_draw_get_table", gets);
        service.saveDrawResInfo(params);

        // With the same ordering, index 0 is G1's return record and index 1 is G2's.
        DataTable res = db.masterDaoHelper().select("select draw_get_id, res_qty from mas_draw_res order by draw_get_id", DataRowImpl.create());
        assertEquals(2, res.size());
        // For G1, get_qty 6 minus t_res_qty 1 gives 5.
        assertEquals(5, res.get(0).getNumeric("res_qty").intValue());
        assertEquals(4, res.get(1).getNumeric("res_qty").intValue());
    }
}
