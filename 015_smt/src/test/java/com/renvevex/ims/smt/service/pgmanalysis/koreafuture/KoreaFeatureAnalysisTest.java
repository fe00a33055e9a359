/*
 * Checks that KoreaFeatureAnalysisFactory, run as device type Mx200P through the shared parse
 * helper, joins one placement record and one part record that share a material code into a single
 * result row carrying fields from both.
 */
package com.renvevex.ims.smt.service.pgmanalysis.koreafuture;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class KoreaFeatureAnalysisTest {

    @Test
    void mx200JoinsPlaceDataWithPartData() {
        // Placement columns are read by position: the test expects R1 as point_loc, MTRL-A as
        // mtrl_code, and S1 and P1 as the sub and position codes. The part block's last token,
        // 8mm, is expected as fed_desc once the material codes match.
        String txt = "@STARTPLACEDATA\n"
                + "1 x x R1 MTRL-A 1.5 2 90 S1 P1\n"
                + "@ENDPLACEDATA\n"
                + "@STARTPARTDATA\n"
                + "1 MTRL-A x Cap 8mm\n"
                + "shape line\n"
                + "@ENDPARTDATA\n";
        ParserResult result = parse(new KoreaFeatureAnalysisFactory(), "Mx200P", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO0105"));
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("R1", row.getString("point_loc"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("S1", row.getString("sub_code"));
        assertEquals("P1", row.getString("pos_code"));
        assertEquals("8mm", row.getString("fed_desc"));
        // DEV01 appears only in the dev(...) argument, so dev_code comes from the device passed in
        // and not from the text.
        assertEquals("DEV01", row.getString("dev_code"));
    }
}
