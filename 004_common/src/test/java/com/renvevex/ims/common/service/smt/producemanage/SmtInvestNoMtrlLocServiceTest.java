/*
 * Checks the private checkInvestDataMo and checkInvestDataSched, called by reflection. Both must
 * accept a plan date that differs from the stored one only by 250 milliseconds. The bs_mo lookup
 * is stubbed to an order that is not cancelled, with phase PH1. The one-argument checkData stub
 * returns a schedule row for line PL1 whose pbdate carries milliseconds, and the params send the
 * same order, line, phase and date cut to seconds.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigInteger;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT无料站投产: 排程计划日期带毫秒时, 工单与排程两处核对都按秒比较, 同一计划日期可以通过
 */
class SmtInvestNoMtrlLocServiceTest {

    @Test
    void storedPbdateWithMillisecondsPassesBothChecks() {
        TestDb db = new TestDb("zt_d_smt_invest_noloc_pbdate");
        // is_cancel 'n', include_pos 0 and phase PH1 matching the params are set, so the order
        // passes everything except, possibly, the date.
        DataRow mo = DataRowImpl.create();
        mo.setString("is_cancel", "n");
        mo.setInt("include_pos", 0);
        mo.setString("phase_code", "PH1");
        DataRow sched = DataRowImpl.create();
        sched.setString("pl_code", "PL1");
        sched.setDate("pbdate", Timestamp.valueOf("2026-01-05 08:00:00.250"));
        // This stub takes a BigInteger key count; the one-argument checkData stub answers with the
        // schedule row for any key row.
        when(db.checkHelper.checkData(eq("bs_mo"), any(DataRow.class), any(BigInteger.class))).thenReturn(mo);
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(sched);
        SmtInvestNoMtrlLocService service = db.wire(new SmtInvestNoMtrlLocService());
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("mo_code", "MO1");
        params.setString("pl_code", "PL1");
        params.setString("phase_code", "PH1");
        // 画面送回的计划日期只到秒
        params.setDate("pbdate", Timestamp.valueOf("2026-01-05 08:00:00"));
        // An empty row goes under "row".
        params.setObject("row", DataRowImpl.create());

        // Both checks run in one lambda in order; if the order check throws, the schedule check is
        // never reached and the test fails on the first.
        assertDoesNotThrow(() -> {
            ReflectionTestUtils.invokeMethod(service, "checkInvestDataMo", params);
            ReflectionTestUtils.invokeMethod(service, "checkInvestDataSched", params);
        });
    }
}
