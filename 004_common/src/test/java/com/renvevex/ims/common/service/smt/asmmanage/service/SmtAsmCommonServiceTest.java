/*
 * Checks two helpers used by the feeder interface. asmGetMoCode returns the one order in
 * production on a line and throws SmtAsmException with distinct codes when there is none or more
 * than one. asmGetPosCode builds the position code in a track form or a tower form. setUp builds
 * the order and schedule tables and wires the service before each test, and line() builds the
 * request for a line code.
 */
package com.renvevex.ims.common.service.smt.asmmanage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.common.service.smt.asmmanage.AsmConstants;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmException;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the feeder (asm) interface rests on: the one order in production on a line, and the
 * position code built from the request.
 */
class SmtAsmCommonServiceTest {

    private TestDb db;
    private SmtAsmCommonService service;

    @BeforeEach
    void setUp() {
        db = new TestDb("zt_common_smt_asm");
        // L1 has MO1 at mo_stat 2 and MO2 at 3; L2 has only MO3 at 3; L3 has MO4 and MO5 both at
        // 2. The asserted results count only stat 2 orders.
        db.exec("create table bs_mo_sched (org_code varchar(20), mo_code varchar(40), pl_code varchar(20))",
                "create table bs_mo (org_code varchar(20), mo_code varchar(40), mo_stat int)",
                "insert into bs_mo_sched values ('O1', 'MO1', 'L1'), ('O1', 'MO2', 'L1'), ('O1', 'MO3', 'L2'), ('O1', 'MO4', 'L3'), ('O1', 'MO5', 'L3')",
                "insert into bs_mo values ('O1', 'MO1', 2), ('O1', 'MO2', 3), ('O1', 'MO3', 3), ('O1', 'MO4', 2), ('O1', 'MO5', 2)");
        service = db.wire(new SmtAsmCommonService());
    }

    private static DataRow line(String plCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", "O1");
        p.setString("pl_code", plCode);
        return p;
    }

    @Test
    void lineNeedsExactlyOneOrderInProduction() {
        // L1 yields MO1, L2 with no stat 2 order yields PL_NOT_INPRODUCE_MO, and L3 with two
        // yields PL_OVERONE_INPRODUCE_MO.
        assertEquals("MO1", service.asmGetMoCode(line("L1")));
        assertEquals(AsmConstants.AsmMsgCode.PL_NOT_INPRODUCE_MO,
                assertThrows(SmtAsmException.class, () -> service.asmGetMoCode(line("L2"))).getCode());
        assertEquals(AsmConstants.AsmMsgCode.PL_OVERONE_INPRODUCE_MO,
                assertThrows(SmtAsmException.class, () -> service.asmGetMoCode(line("L3"))).getCode());
    }

    @Test
    void positionCodeFromTrackOrTower() {
        // Track form: location A, track 3 padded to two digits, then division L, joined by hyphens
        // to give "A-03-L".
        DataRow p = DataRowImpl.create();
        p.setString("location", "A");
        p.setString("track", "3");
        p.setString("division", "L");
        assertEquals("A-03-L", service.asmGetPosCode(p));
        // Once tower is set, the tower form is used even though track is still present: T plus
        // tower 2, and level 5 padded to "05".
        p.setString("tower", "2");
        p.setString("level", "5");
        assertEquals("A-T2-05", service.asmGetPosCode(p));
        // A tower of "x" in place of a digit makes the request invalid and yields REQ_PARAM_ERROR.
        p.setString("tower", "x");
        assertEquals(AsmConstants.AsmMsgCode.REQ_PARAM_ERROR,
                assertThrows(SmtAsmException.class, () -> service.asmGetPosCode(p)).getCode());
    }
}
