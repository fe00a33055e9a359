/*
 * Checks that taking every barcode off heat rack R1 empties it even when a barcode's quantity
 * changed after racking. The rack went up with 30, 15 each for L1 and L2, and L1 is taken down
 * reporting 12. The rack total must still reach 0 with uprack_stat 3. That holds only if each
 * barcode deducts its racked 15: 30 - 15 - 15 = 0, whereas 30 - 12 - 15 would leave 3.
 */
package com.renvevex.ims.common.service.mas.heatdownrackmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasHeatLbDownTable;
import com.renvevex.ims.mas.dbinit.table.MasHeatLbTable;
import com.renvevex.ims.mas.dbinit.table.MasHeatUprackTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 炉架下架保存: 炉架总数按上架时的数量扣减, 条码数量之后变了也一样, 全部下架后炉架完成
 */
class MasHeatDownrackServiceTest {

    @Test
    void takingDownAllBarcodesEmptiesTheRackEvenWhenABarcodeQtyChanged() {
        TestDb db = new TestDb("zt_c_mas_heat_downrack");
        db.create(new MasHeatLbTable(), new MasHeatLbDownTable(), new MasHeatUprackTable());
        db.insert("mas_heat_uprack", Map.of("org_code", "001", "heat_flow_code", "HF1", "wp_code", "W1", "heat_code", "H1",
                "heat_rack_code", "R1", "total_uprack_qty", 30, "total_heat_wqty", 0, "uprack_stat", 1, "uprack_by", "test"));
        db.insert("mas_heat_lb", Map.of("org_code", "001", "heat_flow_code", "HF1", "lb_code", "L1", "mo_tpwp_id", "T1",
                "uprack_qty", 15, "lb_wqty", 0, "lb_uprack_stat", 1));
        db.insert("mas_heat_lb", Map.of("org_code", "001", "heat_flow_code", "HF1", "lb_code", "L2", "mo_tpwp_id", "T1",
                "uprack_qty", 15, "lb_wqty", 0, "lb_uprack_stat", 1));
        // The service is wired with no collaborators beyond the database.
        MasHeatDownrackService service = db.wire(new MasHeatDownrackService());

        // L1 是上架后数量变为 12 的条码
        downrack(db, service, "L1", 12);
        downrack(db, service, "L2", 15);

        DataRow uprack = db.masterDaoHelper().selectOne("select * from mas_heat_uprack", DataRowImpl.create());
        // signum checks for zero regardless of the column's decimal scale.
        assertEquals(0, uprack.getNumeric("total_uprack_qty").signum());
        assertEquals(3, uprack.getInt("uprack_stat"));
    }

    /**
     * Re-reads the barcode and rack rows from the database on every call, so the second take-down
     * sees the rack total the first one left behind.
     */
    private static void downrack(TestDb db, MasHeatDownrackService service, String lbCode, int lbQty) {
        DataRow params = DataRowImpl.create().setString("mo_code", "MO1");
        params.setObject("mas_heat_lb_row", db.masterDaoHelper().selectOne(
                "select * from mas_heat_lb where lb_code = :lb_code", DataRowImpl.create().setString("lb_code", lbCode)));
        params.setObject("mas_heat_uprack_row", db.masterDaoHelper().selectOne("select * from mas_heat_uprack", DataRowImpl.create()));
        // lb_row carries the barcode's current quantity; for L1 this differs from its uprack_qty.
        params.setObject("lb_row", DataRowImpl.create().setString("lb_code", lbCode).setInt("lb_qty", lbQty));
        service.saveData(params);
    }
}
