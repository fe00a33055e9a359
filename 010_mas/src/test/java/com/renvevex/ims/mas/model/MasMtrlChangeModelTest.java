/*
 * Deletes two LPNs from one change order in a single changeLpnDelete call, then checks the header
 * status and the log table. L1 and L2 share group 1 and material M1, and the material line already
 * counts 5 completed with nothing uncompleted. After the delete the header status must be 1, and
 * exactly one log row may exist for C1.
 */
package com.renvevex.ims.mas.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasMtrlChangeLpnTable;
import com.renvevex.ims.mas.dbinit.table.MasMtrlChangeMtrlBeTable;
import com.renvevex.ims.mas.dbinit.table.MasMtrlChangeTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 换货单: 删除多个LPN时主档状态逐次更新 (状态只在改变时记日志)
 */
class MasMtrlChangeModelTest {

    @Test
    void deletingSeveralLpnsUpdatesTheStatusOnce() {
        TestDb db = new TestDb("t010_mas_mtrl_change_lpn");
        db.create(new MasMtrlChangeTable(), new MasMtrlChangeLpnTable(), new MasMtrlChangeMtrlBeTable(), new BsLpnStockTable(),
                new ImsLogTable(), new ImsLogDataTable());
        // 检查帮助类按参数中的字段取表中的行
        db.checkDataReadsStoredRows();
        // The header starts at status 2, with audit status 2 and change type 1.
        db.insert("mas_mtrl_change", Map.of("org_code", "O1", "mtrl_change_code", "C1", "change_type", 1, "mas_audit_stat", 2, "mtrl_change_stat", 2));
        // cmp_qty 5 equals exactly one LPN's quantity of 5; uncmp_qty is 0.
        db.insert("mas_mtrl_change_mtrl_be", Map.of("org_code", "O1", "mtrl_change_code", "C1", "group_no", 1, "mtrl_code", "M1", "cmp_qty", 5, "uncmp_qty", 0));
        // L1 已换货 (数量计入 cmp_qty), L2 尚未
        for (String lpnId : new String[] {"L1", "L2"}) {
            // Each LPN holds 5 of M1 and starts with lock type 0.
            db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", lpnId, "lpn", lpnId, "mtrl_code", "M1", "lpn_qty", 5, "lpn_lock_type", 0));
            db.insert("mas_mtrl_change_lpn", Map.of("org_code", "O1", "mtrl_change_code", "C1", "lpn_id", lpnId, "group_no", 1, "mtrl_code", "M1"));
        }
        MasMtrlChangeModel model = db.wireModel(new MasMtrlChangeModel());

        Params params = new Params();
        params.setString("org_code", "O1");
        params.setString("mtrl_change_code", "C1");
        DataTable lpns = new DataTable();
        for (String lpnId : new String[] {"L1", "L2"}) {
            // Each selected row names the LPN, its group and its material, matching the rows
            // stored above.
            lpns.add(DataRowImpl.create().setString("lpn_id", lpnId).setObject("group_no", 1).setString("mtrl_code", "M1"));
        }
        params.setObject("select_lpn_rows", lpns);
        // Both deletes run in one call; the status must end at 1 and be logged only once.
        model.changeLpnDelete(params);

        assertEquals(1, db.jdbc.queryForObject("select mtrl_change_stat from mas_mtrl_change", Map.of(), Integer.class));
        // One log row for C1, even though two LPNs were removed.
        assertEquals(1, db.jdbc.queryForObject("select count(*) from ims_log where doc_code='C1'", Map.of(), Integer.class));
    }
}
