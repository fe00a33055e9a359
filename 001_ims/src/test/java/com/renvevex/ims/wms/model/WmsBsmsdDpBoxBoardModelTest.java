/*
 * Runs WmsBsmsdDpBoxBoardModel's base select SQL as the derived table t, binding current_time, and
 * expects only the pallet held longer than the org parameter bsp008. The two pallets share device,
 * material and loc_stat and differ only in btime, so storage time alone decides the result.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsOrgPrmTable;
import com.renvevex.ims.bs.dbinit.table.BsStoreTable;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.wms.dbinit.table.WmsMsdHwTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 恒温恒湿箱看板: 存放天数超过预警天数 (bsp008) 的物料上看板, 天数按数值比较
 */
class WmsBsmsdDpBoxBoardModelTest {

    @Test
    void itemHeldLongerThanTheWarningLimitIsListed() {
        TestDb db = new TestDb("t001_wms_bsmsd_dp_box");
        db.create(new WmsMsdHwTable(), new BsLpnStockTable(), new BsOrgPrmTable(), new BsDevTable(), new BsMtrlTable(), new BsStoreTable());
        // The limit is stored as the text "7". Compared as text, "10" sorts before "7", which
        // would drop L1. That is why the expected result shows the comparison is numeric.
        db.insert("bs_org_prm", Map.of("org_code", "O1", "org_prm_code", "bsp008", "org_prm_value", "7"));
        db.insert("bs_dev", Map.of("org_code", "O1", "dev_code", "D1"));
        db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", "M1"));
        // L1 已存放 10 天, L2 3 天
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", "L1", "lpn", "L1", "mtrl_code", "M1", "loc_stat", 1));
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", "L2", "lpn", "L2", "mtrl_code", "M1", "loc_stat", 1));
        db.insert("wms_msd_hw", Map.of("org_code", "O1", "lpn_id", "L1", "mtrl_code", "M1", "msd_dp_code", "D1",
                "btime", DateTimeUtils.addDays(new Date(), -10)));
        db.insert("wms_msd_hw", Map.of("org_code", "O1", "lpn_id", "L2", "mtrl_code", "M1", "msd_dp_code", "D1",
                "btime", DateTimeUtils.addDays(new Date(), -3)));

        // current_time is bound as a formatted string, not as a Date.
        String now = DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        List<String> lpns = db.jdbc.queryForList("select lpn from (" + new WmsBsmsdDpBoxBoardModel().getBaseSelectSql() + ") t",
                Map.of("current_time", now), String.class);
        // L1 (10 days held, over the 7-day limit) is listed. L2 (3 days) is not.
        assertEquals(List.of("L1"), lpns);
    }
}
