/*
 * Builds the board SQL the way a select runs it: beforeSelect prepares params, then
 * getBaseSelectSql builds the query, which is executed with those params. Two orders identical
 * except for schedule start are seeded over one prework rule, and only the order starting within
 * the pre-days window is expected. The AuthorityHelper mock limits the query to org 001.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMnOptsTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSchedTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMpworkTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlPreworkTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuDtTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.dbinit.table.BsSkuTypeHdTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * 前加工备料看板: 只列预计开工在预提天数 (缺省 3 天) 内的工单, 之后开工的即使有前加工设定也不列
 */
class WmsPreworkBoardModelTest {

    @Test
    void ordersScheduledBeyondThePreDaysAreNotListed() {
        TestDb db = new TestDb("t001_wms_prework_board");
        db.create(new BsMoTable(), new BsMoSchedTable(), new BsMnOptsTable(), new BsMtrlTable(), new BsMtrlSkuDtTable(), new BsSkuTypeHdTable(),
                new BsMpworkTable(), new BsMtrlPreworkTable(), new BsMnLpnTable(), new BsPlTable());
        // P1 is the product. M1 uses SKUs, and its SKU K1 of type T1 has value W1, which matches
        // work W1 in bs_mpwork.
        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "P1"));
        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "M1", "is_use_sku", "y"));
        db.insert("bs_sku_type_hd", Map.of("org_code", "001", "sku_type_code", "T1", "sku_type_spcl", 2));
        db.insert("bs_mpwork", Map.of("org_code", "001", "mpwork_code", "W1"));
        db.insert("bs_mtrl_sku_dt", Map.of("org_code", "001", "mtrl_code", "M1", "sku_code", "K1", "sku_type_code", "T1", "sku_type_value", "W1"));
        // Rule R1 ties P1, M1 and K1 together with mpwork_ftime 48 and is valid, so both orders
        // qualify on prework.
        db.insert("bs_mtrl_prework", Map.of("mtrl_prework_id", "R1", "org_code", "001", "prod_code", "P1", "mtrl_code", "M1", "sku_code", "K1",
                "mpwork_ftime", 48, "is_valid", "y"));
        // MO1 一天后开工, MO2 十天后开工
        for (String[] mo : new String[][]{{"MO1", "1"}, {"MO2", "10"}}) {
            // Both orders share every status column, so only pbdate can separate them.
            db.insert("bs_mo", Map.of("org_code", "001", "mo_code", mo[0], "prod_code", "P1", "mo_stat", 1, "mtrl_mp_stat", 0, "is_prochk", "y",
                    "is_cancel", "n"));
            // pbdate is now plus days times 86400000 ms. MO1 starts 1 day ahead, inside the
            // default 3 days. MO2 starts 10 days ahead (864000000 ms), outside it.
            db.insert("bs_mo_sched", Map.of("org_code", "001", "mo_code", mo[0],
                    "pbdate", new Timestamp(System.currentTimeMillis() + Long.parseLong(mo[1]) * 86400000L)));
            // Each order uses its own code as mn_code and needs 10 of M1/K1 at seq 1, sub_seq 1.
            db.insert("bs_mn_opts", Map.of("org_code", "001", "mn_code", mo[0], "seq", 1, "sub_seq", 1, "mtrl_code", "M1", "sku_code", "K1",
                    "sku_mn_qty", 10));
        }
        AuthorityHelper authorityHelper = mock(AuthorityHelper.class);
        when(authorityHelper.getWhereOrgList("select")).thenReturn(List.of("001"));
        WmsPreworkBoardModel model = db.wireModel(new WmsPreworkBoardModel(), authorityHelper);

        SelectParams selectParams = new SelectParams();
        // params starts empty, so no pre-day count is supplied and the 3-day default applies.
        DataRow params = DataRowImpl.create();
        model.beforeSelect(selectParams, params);
        String sql = model.getBaseSelectSql(new BaseSelectSqlEventObject(selectParams, null, params));

        // Only mo_code is compared, which keeps the assertion to which orders were listed.
        assertEquals(List.of("MO1"), db.masterDaoHelper().select(sql, params).stream().map(row -> row.getString("mo_code"))
                .collect(Collectors.toList()));
    }
}
