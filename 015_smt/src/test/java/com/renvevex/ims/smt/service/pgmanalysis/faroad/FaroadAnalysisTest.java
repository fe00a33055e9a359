/*
 * Tests the Faroad parser for the CPM-F2 format. This is space-separated text under a header line
 * of X, Y, R, Desc and ChipName. Positions are read from a schema seeded with model positions for
 * MD1, organisation 001 and sub code 1.
 */
package com.renvevex.ims.smt.service.pgmanalysis.faroad;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FaroadAnalysisTest {

    @Test
    void cpmF2PutsEveryPointOnTheFirstModelPosition() {
        // Two positions are seeded: 1-01 with pos_seq 1 and 1-02 with pos_seq 2. The single
        // placement is expected on 1-01.
        AppBeanContext appBeanContext = context("zt_smt_faroad", "'001', 'MD1', '1', '1-01', 1, 1, 1", "'001', 'MD1', '1', '1-02', 2, 1, 1");
        String txt = "X Y R Desc ChipName\n1.5 2 90 R1 MTRL-A\n";
        ParserResult result = parse(new FaroadAnalysisFactory(), "CPM-F2", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO0106"));
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("1-01", row.getString("pos_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
    }

    @Test
    void cpmF2SurvivesShortLinesAndInexactHeaders() {
        AppBeanContext appBeanContext = context("zt_smt_faroad", "'001', 'MD1', '1', '1-01', 1, 1, 1");
        // The third line has no ChipName column. It still yields a second row, which the test
        // identifies by its point_loc R2.
        String txt = "X Y R Desc ChipName\n1.5 2 90 R1 MTRL-A\n1.5 2 90 R2\n";
        ParserResult result = parse(new FaroadAnalysisFactory(), "CPM-F2", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO0106"));
        assertEquals(2, result.getResultTable().size());
        assertEquals("R2", result.getResultTable().get(1).getString("point_loc"));
        // A header that says Descr instead of Desc is reported as message SMT0841 in the first
        // error row.
        txt = "X Y R Descr ChipName\n1.5 2 90 R1 MTRL-A\n";
        result = parse(new FaroadAnalysisFactory(), "CPM-F2", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO0106"));
        assertEquals("SMT0841", result.getErrorTable().get(0).getString("msg_code"));
    }
}
