/*
 * Covers getSchResult on a two-band C0 plan: the lot size picks the band, the AQL picks the
 * column, "*" resolves to the next band, and two inputs are rejected. setUp builds a fresh table
 * and service before each test, and lot() builds the input row for a given quantity and AQL.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * C0 sampling plan: the lot size picks the band of qc_spl_sch_cz, the AQL picks the column; a "*"
 * cell takes the sample size of the next band below it.
 */
class QcSplSchC0ServiceTest {

    private QcSplSchC0Service service;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("zt_common_qc_spl");
        // Seq 1 covers lots 2 to 8 with spl_qty03 "*" and spl_qty04 "5". Seq 2 covers 9 to 15 with
        // "13" and "8". No other sample columns are filled.
        db.exec("create table qc_spl_sch_cz (org_code varchar(20), spl_sch_code varchar(20), seq int, bat_b int, bat_e int,"
                        + " spl_qty01 varchar(10), spl_qty02 varchar(10), spl_qty03 varchar(10), spl_qty04 varchar(10),"
                        + " spl_qty05 varchar(10), spl_qty06 varchar(10), spl_qty07 varchar(10), spl_qty08 varchar(10),"
                        + " spl_qty09 varchar(10), spl_qty10 varchar(10), spl_qty11 varchar(10), spl_qty12 varchar(10),"
                        + " spl_qty13 varchar(10), spl_qty14 varchar(10), spl_qty15 varchar(10), spl_qty16 varchar(10))",
                "insert into qc_spl_sch_cz (org_code, spl_sch_code, seq, bat_b, bat_e, spl_qty03, spl_qty04) values ('O1', 'C0', 1, 2, 8, '*', '5')",
                "insert into qc_spl_sch_cz (org_code, spl_sch_code, seq, bat_b, bat_e, spl_qty03, spl_qty04) values ('O1', 'C0', 2, 9, 15, '13', '8')");
        service = db.wire(new QcSplSchC0Service());
    }

    /**
     * Org O1 and plan C0 are fixed; the lot size goes into sd_mqty as a BigDecimal and the AQL as
     * an int.
     */
    private DataRow lot(int qty, int aql) {
        DataRow row = DataRowImpl.create();
        row.setString("org_code", "O1");
        row.setString("spl_sch_code", "C0");
        row.setNumeric("sd_mqty", BigDecimal.valueOf(qty));
        row.setInt("aql", aql);
        return row;
    }

    @Test
    void lotSizeAndAqlPickTheSampleSize() {
        // Lot 10 falls in 9 to 15 and AQL 4 selects spl_qty04 of seq 2, giving "8"; ac_re "0 1"
        // comes from the service, since the table has no such column. Lot 8 is the upper bound of
        // seq 1 and still gives "5", so bat_e counts as inside the band.
        DataRow result = service.getSchResult(lot(10, 4));
        assertEquals("8", result.getString("spl_qty"));
        assertEquals("0 1", result.getString("ac_re"));
        assertEquals("5", service.getSchResult(lot(8, 4)).getString("spl_qty"));
    }

    @Test
    void starCellTakesTheNextBand() {
        // Lot 3 with AQL 3 hits the "*" in seq 1, and the sample size comes from seq 2's
        // spl_qty03, which is 13.
        assertEquals("13", service.getSchResult(lot(3, 3)).getString("spl_qty"));
    }

    @Test
    void lotOutsideEveryBandIsRejected() {
        // Lot 16 is above every bat_e and fails with qc.msg.0073. Plan C1 has no rows at all and
        // fails with qc.msg.0072. The exception message is the key itself.
        BusinessException e = assertThrows(BusinessException.class, () -> service.getSchResult(lot(16, 4)));
        assertEquals("qc.msg.0073", e.getMessage());
        DataRow otherPlan = lot(10, 4);
        otherPlan.setString("spl_sch_code", "C1");
        assertEquals("qc.msg.0072", assertThrows(BusinessException.class, () -> service.getSchResult(otherPlan)).getMessage());
    }
}
