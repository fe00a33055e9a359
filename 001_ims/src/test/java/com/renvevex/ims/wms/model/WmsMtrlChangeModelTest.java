/*
 * Two tests of WmsMtrlChangeModel. The first seeds change C1 with two LPNs in group 1, deletes
 * both in one changeLpnDelete call, and checks that mtrl_change_stat ends at 1 with exactly one
 * ims_log row for C1. The second stubs the header lookup as change_type 1, seeds only an af line
 * for group 1, and expects afterUpdateRow on the header to refuse with wms.msg.2257.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeAfMasTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeBeMasTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeLpnTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeMtrlAfTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeMtrlBeTable;
import com.renvevex.ims.wms.dbinit.table.WmsMtrlChangeTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 换料单: 删除多个LPN时主档状态逐次更新 (状态只在改变时记日志); 换材质单保存时每组须恰有一条换前物料
 */
class WmsMtrlChangeModelTest {

    @Test
    void deletingSeveralLpnsUpdatesTheStatusOnce() {
        TestDb db = new TestDb("t001_wms_mtrl_change_lpn");
        db.create(new WmsMtrlChangeTable(), new WmsMtrlChangeLpnTable(), new WmsMtrlChangeMtrlBeTable(), new BsLpnStockTable(),
                new ImsLogTable(), new ImsLogDataTable());
        // 检查帮助类按参数中的字段取表中的行
        db.checkDataReadsStoredRows();
        // The header starts at mtrl_change_stat 2 so the test can see it move to 1.
        db.insert("wms_mtrl_change", Map.of("org_code", "O1", "mtrl_change_code", "C1", "change_type", 1, "wms_audit_stat", 2, "mtrl_change_stat", 2));
        // cmp_qty 5 equals L1's lpn_qty below. uncmp_qty is 0.
        db.insert("wms_mtrl_change_mtrl_be", Map.of("org_code", "O1", "mtrl_change_code", "C1", "group_no", 1, "mtrl_code", "M1", "cmp_qty", 5, "uncmp_qty", 0));
        // L1 已换料 (数量计入 cmp_qty), L2 尚未
        for (String lpnId : new String[] {"L1", "L2"}) {
            // Both LPNs hold 5 of M1, and lpn_lock_type 0 is set explicitly on each.
            db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", lpnId, "lpn", lpnId, "mtrl_code", "M1", "lpn_qty", 5, "lpn_lock_type", 0));
            db.insert("wms_mtrl_change_lpn", Map.of("org_code", "O1", "mtrl_change_code", "C1", "lpn_id", lpnId, "group_no", 1, "mtrl_code", "M1"));
        }
        WmsMtrlChangeModel model = db.wireModel(new WmsMtrlChangeModel());

        Params params = new Params();
        params.setString("org_code", "O1");
        params.setString("mtrl_change_code", "C1");
        DataTable lpns = new DataTable();
        // Both LPNs go into one call, so any per-LPN status update runs twice within it.
        for (String lpnId : new String[] {"L1", "L2"}) {
            lpns.add(DataRowImpl.create().setString("lpn_id", lpnId).setObject("group_no", 1).setString("mtrl_code", "M1"));
        }
        params.setObject("select_lpn_rows", lpns);
        model.changeLpnDelete(params);

        // After both deletes the header stat is 1.
        assertEquals(1, db.jdbc.queryForObject("select mtrl_change_stat from wms_mtrl_change", Map.of(), Integer.class));
        // Exactly one log row shows the status change 2 to 1 is logged once; the second LPN leaves
        // the status unchanged and adds no entry.
        assertEquals(1, db.jdbc.queryForObject("select count(*) from ims_log where doc_code='C1'", Map.of(), Integer.class));
    }

    @Test
    void typeOneGroupWithoutBeLineIsRefused() {
        TestDb db = new TestDb("t001_wms_mtrl_change_save");
        db.create(new WmsMtrlChangeMtrlAfTable(), new WmsMtrlChangeAfMasTable(), new WmsMtrlChangeMtrlBeTable(), new WmsMtrlChangeBeMasTable());
        // The header is never stored. The stub returns this row for any wms_mtrl_change key.
        DataRow change = DataRowImpl.create().setString("org_code", "O1").setString("mtrl_change_code", "C1").setInt("change_type", 1);
        when(db.checkHelper.checkData(eq("wms_mtrl_change"), any(DataRow.class), anyLong())).thenReturn(change);
        // Group 1 has an af line (M2, 5) but zero be lines, while a change_type 1 group needs
        // exactly one.
        db.insert("wms_mtrl_change_mtrl_af", Map.of("org_code", "O1", "mtrl_change_code", "C1", "group_no", 1, "mtrl_code", "M2", "change_qty", 5, "uncmp_qty", 5));
        WmsMtrlChangeModel model = db.wireModel(new WmsMtrlChangeModel());

        // The same row serves as header and current row. Its old_ keys point at C1.
        DataRow row = DataRowImpl.create().setString("old_org_code", "O1").setString("old_mtrl_change_code", "C1").setString("remark", "r");
        BusinessException e = assertThrows(BusinessException.class,
                () -> model.afterUpdateRow(new UpdateRowEventObject(model, new DataTable(), row, row, "update")));
        assertEquals("wms.msg.2257", e.getMessage());
    }
}
