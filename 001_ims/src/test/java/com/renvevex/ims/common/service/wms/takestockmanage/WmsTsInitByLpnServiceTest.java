/*
 * Checks that getTsTotalCountByTsCodeWithStoreMtrl counts one LPN for a cycle stock-take whose
 * scheme range selects the material's type. Material M1 of type T1 and one LPN of 5 in store S1
 * are seeded, along with a range row for scheme TSS1 in S1 with value T1. The header lookup is
 * stubbed to ts_type 1, tss_lp_opt 2 and tss_code TSS1. The material lookup returns the stored
 * row. The service writes its counts back into params under its public key constants.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsStorelocTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.wms.dbinit.table.WmsTsLpnDtTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsSchRgTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 循环盘点 (ts_type 1) 按托盘: 盘点方案范围 (wms_ts_sch_rg) 的物料类型符合的在库托盘计入应盘托数
 */
class WmsTsInitByLpnServiceTest {

    @Test
    void cycleStockTakeCountsTheLpnInTheSchemeMaterialTypeRange() {
        TestDb db = new TestDb("t001_wms_ts_init_lpn");
        db.create(new WmsTsLpnDtTable(), new BsLpnStockTable(), new BsMtrlTable(), new BsStorelocTable(), new WmsTsSchRgTable());
        // mtype_code T1 is what the range row's tss_lp_value must match for the LPN to fall in
        // range.
        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "M1", "mtype_code", "T1"));
        db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "L1", "lpn", "L1", "mtrl_code", "M1", "store_code", "S1",
                "lpn_qty", 5, "qlty_stat", 2));
        db.insert("wms_ts_sch_rg", Map.of("org_code", "001", "tss_code", "TSS1", "seq", 1, "store_code", "S1", "tss_lp_value", "T1"));
        // The material row is read back from the table so the stub returns it with the table's
        // column defaults filled in.
        DataRow mtrl = db.masterDaoHelper().selectOne("select * from bs_mtrl", DataRowImpl.create());
        // The stub answers every wms_ts_hd check whatever key row is passed, so ts_code TS1 needs
        // no stored header.
        when(db.checkHelper.checkData(eq("wms_ts_hd"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setInt("ts_type", 1).setInt("tss_lp_opt", 2).setString("tss_code", "TSS1"));
        when(db.checkHelper.checkData(eq("bs_mtrl"), any(DataRow.class), anyLong())).thenReturn(mtrl);
        // Stubs are set before wiring, so the wired service sees them from its first call.
        WmsTsInitByLpnService service = db.wire(new WmsTsInitByLpnService());

        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ts_code", "TS1").setString("store_code", "S1")
                .setString("mtrl_code", "M1");
        service.getTsTotalCountByTsCodeWithStoreMtrl(params);
        // One LPN qualifies and wms_ts_lpn_dt is empty, so nothing is counted yet: 1 to count and
        // 1 still not counted.
        assertEquals(1L, params.getLong(WmsTsInitByLpnService.SHOULD_TS_TOTAL_COUNT));
        assertEquals(1L, params.getLong(WmsTsInitByLpnService.NOT_TS_TOTAL_COUNT));
    }
}
