/*
 * Checks that the YT program parser pairs each placement row with the pick row of the same
 * component code and takes the station, feeder description and sub code from that pick row. Each
 * test builds a two-section text (a placement table, a blank line, then a pick table), parses it
 * through PgmTestSupport.parse with the given encoding parameters, and reads the one result row.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class YtAnalysisTest {

    @Test
    void ytPadsStationNumberWhenFillZeroIsSet() {
        // The placement row names component MTRL-A at location R1, and the pick row gives MTRL-A
        // the station F-1 and pack CF08, which become pos_code and fed_desc.
        String txt = "< Placement data/input seq.>\n"
                + "No. CompID X Y Angle Compo\n"
                + "1 R1 1.5 2 90 MTRL-A\n"
                + "\n"
                + "< Pick data/input seq. >\n"
                + "No. 元件名称 Pack\n"
                + "1 MTRL-A F-1 CF08\n";
        Map<String, String> proPrm = new HashMap<>();
        proPrm.put("encode_code", "UTF-8");
        // With this flag set to Y, station F-1 comes back as F01, as the first assertion below
        // expects.
        proPrm.put("is_pos_fillzero", "Y");
        ParserResult result = parse(new YtAnalysisFactory(), "YT", proPrm, txt, dev("DEV01", 1, "SPRO003"));
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("F01", row.getString("pos_code"));
        assertEquals("1", row.getString("sub_code"));
        assertEquals("CF08", row.getString("fed_desc"));
        assertEquals("R1", row.getString("point_loc"));
    }

    @Test
    void ytMatchesPickDataInOtherCase() {
        // The pick row spells the component mtrl-a while the placement row has MTRL-A, so a match
        // here shows the pairing ignores case.
        String txt = "< Placement data/input seq.>\nNo. CompID X Y Angle Compo\n1 R1 1.5 2 90 MTRL-A\n\n"
                + "< Pick data/input seq. >\nNo. 元件名称 Pack\n1 mtrl-a F-1 CF08\n";
        ParserResult result = parse(new YtAnalysisFactory(), "YT", Collections.singletonMap("encode_code", "UTF-8"), txt, dev("DEV01", 1, "SPRO003"));
        // No is_pos_fillzero parameter is passed here, so the station keeps its written form F-1.
        assertEquals("F-1", result.getResultTable().get(0).getString("pos_code"));
    }
}
