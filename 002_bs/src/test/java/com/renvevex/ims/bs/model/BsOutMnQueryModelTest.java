/*
 * Checks the material list of an issue order. When phase parameter wmsp0032 is set to 1 for the
 * order's phase, the over-issued quantity is measured against the net requirement nn_qty. The test
 * creates wms_mn by hand and seeds one order, MN1, in phase PH1 with one material and one issued
 * LPN. It then calls getMtrlList for org 001 and MN1.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsMnStoreTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsPhasePrmTable;
import com.renvevex.ims.bs.dbinit.table.BsVmStockTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 出库单物料查询: 阶段参数 wmsp0032 含 1 时, 超发数按净需求数 (nn_qty) 计算
 */
class BsOutMnQueryModelTest {

    @Test
    void overQtyUsesNetQtyWhenPhaseSaysSo() {
        TestDb db = new TestDb("t002_bs_out_mn_query");
        db.create(new BsPhasePrmTable(), new BsMnMtrlTable(), new BsMnLpnTable(), new BsMtrlTable(), new BsLpnStockTable(),
                new BsMnStoreTable(), new BsVmStockTable());
        // wms_mn is created with plain SQL. MN1 belongs to phase PH1, which links it to the
        // wmsp0032 parameter inserted below.
        db.exec("create table wms_mn (org_code varchar(20), pmn_code varchar(40), ref_pmn_code varchar(40), phase_code varchar(20), "
                + "prod_code varchar(40), pmn_plan_qty numeric(20,6))",
                "insert into wms_mn values ('001', 'MN1', null, 'PH1', null, 10)");
        db.insert("bs_phase_prm", Map.of("org_code", "001", "phase_code", "PH1", "phase_prm_code", "wmsp0032", "phase_prm_value", "1"));
        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "M1", "mtrl_spcl", 1));
        // The net need nn_qty of 3 differs from tn_qty of 5, so the expected 7 shows which of the
        // two the model used.
        db.insert("bs_mn_mtrl", Map.of("org_code", "001", "mn_code", "MN1", "seq", 1, "mtrl_code", "M1", "main_code", "M1",
                "nn_qty", new BigDecimal("3"), "tn_qty", new BigDecimal("5")));
        // Ten units were issued on this LPN, with nothing returned or previously over-issued.
        db.insert("bs_mn_lpn", Map.of("org_code", "001", "mn_code", "MN1", "mtrl_code", "M1", "main_code", "M1",
                "lpn_init_qty", new BigDecimal("10"), "bk_qty", BigDecimal.ZERO, "userrt_initqty", BigDecimal.ZERO,
                "overbk_qty", BigDecimal.ZERO, "is_rcv", "n"));
        BsOutMnQueryModel model = db.wireModel(new BsOutMnQueryModel());

        Params params = new Params();
        params.setString("org_code", "001");
        params.setString("pmn_code", "MN1");
        DataTable rows = model.getMtrlList(params);
        assertEquals(1, rows.size());
        // Worked numbers: 10 issued − 3 net = 7. Using tn_qty instead would give 10 − 5 = 5.
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getNumeric("bl_oqty")));
        // The running total of over-issue equals bl_oqty because there is only one material line.
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getNumeric("bs_total_overqty")));
    }
}
