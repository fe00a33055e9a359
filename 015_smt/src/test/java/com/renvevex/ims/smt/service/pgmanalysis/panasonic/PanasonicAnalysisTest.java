/*
 * Feeds small NC and BM text programs, and once an NC file paired with a pad file, through the
 * factory under test. Each test checks the row fields its format key produces. Every test uses
 * device DEV01 and the shared helpers.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parseFiles;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PanasonicAnalysisTest {

    /**
     * Checks the error table before the size, so a parse error is reported as such rather than as
     * a wrong row count.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        return result.getResultTable().get(0);
    }

    @Test
    void aiNcFileNamesStationsAfterZ() {
        // Z5 becomes Z005, the station zero-padded to three digits, and serves as both position
        // and material code. The Z121 line adds no row.
        String nc = "N1 R1 X1000Y2000Z5V90W0\n"
                + "N2 R2 X1000Y2000Z121V90W0\n"
                + "%\n";
        DataRow row = onlyRow(parse(new PanasonicAnalysisFactory(), "AI_RHSG", Collections.emptyMap(), nc, dev("DEV01", 1, "SPRO001")));
        assertEquals("Z005", row.getString("pos_code"));
        assertEquals("Z005", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
    }

    @Test
    void aiRg131SkipsPositionZeroWithoutLocation() {
        // The point location comes from the C12 field, giving 12. The Z0 line, with no C field,
        // yields no row.
        String nc = "N1 X1000Y2000Z5V90W0 C12\n"
                + "N2 X1000Y2000Z0V90W0\n"
                + "%\n";
        DataRow row = onlyRow(parse(new PanasonicAnalysisFactory(), "AI_RG131", Collections.emptyMap(), nc, dev("DEV01", 1, "SPRO001")));
        assertEquals("12", row.getString("point_loc"));
    }

    @Test
    void aiRhs2bNumbersEachJbCopy() {
        // Two bare coordinate lines come before the all-zero line, then one numbered placement
        // line. Two rows come back, with board codes 1 and 2.
        String nc = "X1000Y2000Z5V90W0\n"
                + "X1000Y2000Z5V90W0\n"
                + "X0Y0Z0V0W0\n"
                + "N1 R1 X1000Y2000Z5V90W0\n"
                + "%\n";
        ParserResult result = parse(new PanasonicAnalysisFactory(), "AI_RHS2B", Collections.emptyMap(), nc, dev("DEV01", 1, "SPRO001"));
        assertEquals(2, result.getResultTable().size());
        assertEquals("1", result.getResultTable().get(0).getString("board_code"));
        assertEquals("2", result.getResultTable().get(1).getString("board_code"));
    }

    @Test
    void bmJoinsNcDataWithSetupParts() {
        // Z5 in the SETUP section names part MTRL-A, and the NCDATA line with Z5 and (R1) is
        // joined to it. Position 5 comes back unpadded, with sub code 1.
        String txt = "%SETUP\n"
                + "Z5 PN(MTRL-A)\n"
                + "%NCDATA\n"
                + "X1.5Y2V90Z5(R1)000000000\n"
                + "%END\n"
                + "%END\n";
        DataRow row = onlyRow(parse(new PanasonicAnalysisFactory(), "BM", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO001")));
        assertEquals("5", row.getString("pos_code"));
        assertEquals("1", row.getString("sub_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
    }

    @Test
    void bmReadsLowerCasePartMarker() {
        // Same layout as the join test above, except the part marker is written in lower case.
        String txt = "%SETUP\nZ5 pn(MTRL-A)\n%NCDATA\nX1.5Y2V90Z5(R1)000000000\n%END\n%END\n";
        DataRow row = onlyRow(parse(new PanasonicAnalysisFactory(), "BM", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO001")));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
    }

    @Test
    void aiPadFileGivesPartCodeWithoutItsPosition() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Files are handed over in insertion order. The pad line supplies part code P1234A for
        // station Z005, without the Z005 prefix or the trailing B.
        files.put("job.nc", "N1 R1 X1000Y2000Z5V90W0\n%\n".getBytes(StandardCharsets.UTF_8));
        files.put("job.pad", "Z005P1234AB\n".getBytes(StandardCharsets.UTF_8));
        DataRow row = onlyRow(parseFiles(new PanasonicAnalysisFactory(), "AI_RHSG", context(), Collections.emptyMap(), files, dev("DEV01", 1, "SPRO001")));
        assertEquals("P1234A", row.getString("mtrl_code"));
    }
}
