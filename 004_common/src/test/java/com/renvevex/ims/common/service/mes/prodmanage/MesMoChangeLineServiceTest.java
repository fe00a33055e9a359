/*
 * Checks that a same-part line change numbers its new bs_mo_prog row one past the highest existing
 * seq. The test builds the existing progress rows in memory, passes them to dissclineBsMoProg
 * through the row and reads prog_seq back from it.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 同料号换线: 新的 bs_mo_prog 行序号取原最大序号 + 1
 */
class MesMoChangeLineServiceTest {

    /**
     * Builds one progress row for MO1 in O1 with the given seq and tf_code.
     */
    private static DataRowImpl prog(long seq, String tfCode) {
        DataRowImpl prog = new DataRowImpl();
        prog.setString("org_code", "O1");
        prog.setString("mo_code", "MO1");
        prog.setLong("seq", seq);
        prog.setString("tf_code", tfCode);
        return prog;
    }

    @Test
    void allProgressRowsClosedGivesNextSeq() {
        DataTable dts = new DataTable();
        // Both rows have a tf_code set ("-" and "TF1"), which matches the test name's case where
        // every progress row is closed.
        dts.add(prog(0, "-"));
        dts.add(prog(1, "TF1"));
        DataRow row = DataRowImpl.create();
        row.setObject("bs_mo_prog_dts", dts);
        DataRow params = DataRowImpl.create();
        params.setString("tp_code", "TP1");
        params.setString("new_tp_code", "TP1");
        params.setObject("row", row);

        // tp_code and new_tp_code are equal. The highest existing seq is 1, so the expected
        // prog_seq is 1 + 1 = 2.
        ReflectionTestUtils.invokeMethod(new MesMoChangeLineService(), "dissclineBsMoProg", params);
        assertEquals(2L, row.getLong("prog_seq"));
    }
}
