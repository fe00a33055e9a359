/*
 * Checks that getSchResult resolves a "*" cell even when the qc_spl_sch_cz rows were inserted in
 * reverse order of seq and lot size. Band seq 1 (lots 2 to 8) holds "*" in spl_qty03, and band seq
 * 2 (lots 9 to 15) holds 13 there. A lot of 3 with AQL 3 lands in the "*" cell, and the value must
 * come from the seq 2 band.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * C0 sampling plan: a "*" cell takes the next band below it even when the bands were stored out of order.
 */
class QcSplSchC0ServiceBandOrderTest {

    @Test
    void starCellTakesTheNextBandWhateverTheStoredOrder() {
        TestDb db = new TestDb("zt_b_qc_spl_c0_order");
        // Seq 2 is inserted before seq 1, so the storage order runs opposite to seq and to bat_b;
        // only spl_qty03 is filled in either row.
        db.exec("create table qc_spl_sch_cz (org_code varchar(20), spl_sch_code varchar(20), seq int, bat_b int, bat_e int,"
                        + " spl_qty01 varchar(10), spl_qty02 varchar(10), spl_qty03 varchar(10), spl_qty04 varchar(10),"
                        + " spl_qty05 varchar(10), spl_qty06 varchar(10), spl_qty07 varchar(10), spl_qty08 varchar(10),"
                        + " spl_qty09 varchar(10), spl_qty10 varchar(10), spl_qty11 varchar(10), spl_qty12 varchar(10),"
                        + " spl_qty13 varchar(10), spl_qty14 varchar(10), spl_qty15 varchar(10), spl_qty16 varchar(10))",
                // 大批量的区间先存入
                "insert into qc_spl_sch_cz (org_code, spl_sch_code, seq, bat_b, bat_e, spl_qty03) values ('O1', 'C0', 2, 9, 15, '13')",
                "insert into qc_spl_sch_cz (org_code, spl_sch_code, seq, bat_b, bat_e, spl_qty03) values ('O1', 'C0', 1, 2, 8, '*')");
        QcSplSchC0Service service = db.wire(new QcSplSchC0Service());
        DataRow lot = DataRowImpl.create();
        lot.setString("org_code", "O1");
        lot.setString("spl_sch_code", "C0");
        // Lot size 3 falls in the 2 to 8 band, and AQL 3 pairs with spl_qty03, the only column
        // set.
        lot.setNumeric("sd_mqty", BigDecimal.valueOf(3));
        lot.setInt("aql", 3);

        // Trace: lot 3 picks seq 1, its spl_qty03 is "*", the next band is seq 2, and its
        // spl_qty03 gives "13".
        assertEquals("13", service.getSchResult(lot).getString("spl_qty"));
    }
}
