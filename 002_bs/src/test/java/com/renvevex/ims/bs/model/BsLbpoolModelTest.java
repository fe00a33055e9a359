/*
 * Checks that BsLbpoolModel.update refuses to generate pool labels over a MAC range that already
 * contains a stored code, and that nothing is written when it refuses. The range arrives in the
 * table's ext row with colon separators, while the stored code 000000000005 has twelve digits and
 * no separators. The test therefore covers matching the two forms. checkHelper.checkData is
 * stubbed to read the pool from bs_lbpool, and ParamHelper supplies the record limit.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLbpoolLbTable;
import com.renvevex.ims.bs.dbinit.table.BsLbpoolTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 标签池: 按 MAC 区间生成标签编号 (存为 12 位不带分隔符), 区间内已有编号时拒绝
 */
class BsLbpoolModelTest {

    @Test
    void rangeWithSeparatorsOverStoredCodeIsRefused() {
        TestDb db = new TestDb("t002_bs_lbpool");
        db.create(new BsLbpoolTable(), new BsLbpoolLbTable());
        db.insert("bs_lbpool", Map.of("lbpool_code", "P0", "lbpool_name", "P0"));
        db.insert("bs_lbpool", Map.of("lbpool_code", "P1", "lbpool_name", "P1"));
        // The existing label belongs to pool P0 while the edit targets P1, so the refusal does not
        // depend on which pool owns the code.
        db.insert("bs_lbpool_lb", Map.of("lb_code", "000000000005", "lbpool_code", "P0", "is_assigned", "n"));
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // Answers checkData for bs_lbpool by selecting the pool named by lbpool_code in the passed
        // row, so the model sees the real P1 record.
        when(db.checkHelper.checkData(eq("bs_lbpool"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_lbpool where lbpool_code = :lbpool_code", (DataRow) inv.getArgument(1)));
        ParamHelper paramHelper = mock(ParamHelper.class);
        // The range 01 to 09 holds nine codes, far below 10000, so the limit is not what causes
        // the refusal.
        when(paramHelper.getInt("import_max_record_count")).thenReturn(10000);
        BsLbpoolModel model = db.wireModel(new BsLbpoolModel(), paramHelper);

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_lbpool_code", "P1");
        row.setNull("old_remark");
        row.setString("remark", "x");
        DataTable table = new DataTable();
        table.add(row);
        // Once the separators are dropped, 00:00:00:00:00:01 to 00:00:00:00:00:09 spans
        // 000000000001 to 000000000009, which contains the stored 000000000005.
        table.getExt().setString("mac_start", "00:00:00:00:00:01");
        table.getExt().setString("mac_end", "00:00:00:00:00:09");

        // The business message key bs.msg.0236 is expected.
        assertEquals("bs.msg.0236", assertThrows(BusinessException.class, () -> model.update(table)).getMessage());
        // The label table still holds only the original code, so no code from the range was
        // written before the exception.
        assertEquals(List.of("000000000005"), db.jdbc.queryForList("select lb_code from bs_lbpool_lb", Map.of(), String.class));
    }
}
