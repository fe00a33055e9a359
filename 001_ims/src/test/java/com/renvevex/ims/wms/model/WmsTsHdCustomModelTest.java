/*
 * Submits a stock-count header while the only LPN under a material row is counted with a
 * difference but still unposted. The test then checks that the LPN stays unposted and that the
 * material row keeps its stored quantities. The model works on an in-memory TestDb with a mocked
 * custom service.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsHdTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsLockTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsLpnDtTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsMtrlDtTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 盘点结束提交: 物料行下仍有未过账的 LPN 时, 该物料行的系统数、实盘数、差异数都不回写
 */
class WmsTsHdCustomModelTest {

    @Test
    void submitLeavesMaterialQuantitiesWhileAnLpnIsUnposted() {
        TestDb db = new TestDb("t001_wms_ts_hd_custom");
        // Lock and log tables are created as well, since the submit path writes to them.
        db.create(new WmsTsHdTable(), new WmsTsLpnDtTable(), new WmsTsMtrlDtTable(), new WmsTsLockTable(), new ImsLogTable(), new ImsLogDataTable());
        db.insert("wms_ts_hd", Map.of("org_code", "001", "ts_code", "TS1", "ts_type", 1, "ts_stat", 2));
        // The stored quantities 10, 0 and 0 are the values the final check expects to find
        // unchanged.
        db.insert("wms_ts_mtrl_dt", Map.of("org_code", "001", "ts_code", "TS1", "seq", 1, "mtrl_code", "M1", "store_code", "S1",
                "sys_qty", 10, "ts_fact_qty", 0, "diff_qty", 0));
        // 已盘, 实盘 8 与系统数 10 有差异, 提交后仍未过账
        db.insert("wms_ts_lpn_dt", Map.of("org_code", "001", "ts_code", "TS1", "lpn_id", "L1", "seq", 1, "mtrl_code", "M1", "store_code", "S1",
                "sys_qty", 10, "fact_qty", 8, "diff_qty", -2, "ts_lpn_stat", 1));
        WmsTsHdCustomModel model = db.wireModel(new WmsTsHdCustomModel(), mock(WmsTsHdCustomService.class));

        // The header row passed to submit carries ts_stat 2 like the stored header, plus
        // un_ts_type 2.
        DataRow hd = DataRowImpl.create().setString("org_code", "001").setString("ts_code", "TS1").setInt("ts_stat", 2).setInt("un_ts_type", 2);
        // balanced_by and eof_by are set to explicit nulls rather than left absent.
        hd.setNull(new String[]{"balanced_by", "eof_by"});
        // An empty row is passed as the first argument; only the header row carries data.
        model.submitRow(DataRowImpl.create(), hd);

        // The LPN must still read "n", so the submit did not post it.
        assertEquals("n", db.jdbc.queryForObject("select is_post from wms_ts_lpn_dt", Map.of(), String.class));
        // Casting to int and joining with slashes compares all three quantities in one string,
        // whatever decimal scale the columns store.
        assertEquals("10/0/0", db.jdbc.queryForObject(
                "select cast(sys_qty as int)||'/'||cast(ts_fact_qty as int)||'/'||cast(diff_qty as int) from wms_ts_mtrl_dt", Map.of(), String.class));
    }
}
