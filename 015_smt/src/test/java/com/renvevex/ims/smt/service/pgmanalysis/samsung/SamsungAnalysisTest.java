/*
 * Parses mounter programs in several formats, from XML to tab- or space-separated text reports,
 * through the factory under test. It checks how steps are joined to part and feeder data. The SM
 * tests pass an AppBeanContext built by context for the zt_smt_samsung table, with one model row
 * in two of them. Several tests check rows copied once per array PCB, or rows added for unused
 * feeders that hold the same part.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung;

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

class SamsungAnalysisTest {

    /**
     * Eleven tab-separated headings; the step rows written beneath them also carry eleven fields.
     */
    private static final String STEP_TITLE = "No\tRef.\tPos X\tPos Y\tPos R\tFDR\tPartname\tSK\ta\tb\tc\n";

    /**
     * The error count is checked first, so a rejected step fails here even when the result table
     * looks right.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        return result.getResultTable().get(0);
    }

    /**
     * Every test's part is MTRL-A, so the material code is fixed. Null for fedDesc skips the
     * feeder description, which is used for inputs that have no part section.
     */
    private static void assertRow(DataRow row, String posCode, String subCode, String pointLoc, String fedDesc) {
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals(posCode, row.getString("pos_code"));
        assertEquals(subCode, row.getString("sub_code"));
        assertEquals(pointLoc, row.getString("point_loc"));
        if (fedDesc != null) {
            assertEquals(fedDesc, row.getString("fed_desc"));
        }
    }

    @Test
    void decanS2lJoinsStepsWithPointsByMapId() {
        // The CAD point and the first step share MAPID 1, and BASE 1 with SLOT 3 gives position
        // 1-03. The second step, with SLOT 0 and no REF, adds no row.
        String xml = "<JOB><PCBDATA><CADDATA>"
                + "<POINT MAPID=\"1\" REF=\"C1\" X=\"1.5\" Y=\"2\" R=\"90\" PART=\"MTRL-A\" ARRAY=\"1\"/>"
                + "</CADDATA><MACHINE><STEP MAPID=\"1\" REF=\"C1\" BASE=\"1\" SLOT=\"3\"/><STEP MAPID=\"1\" BASE=\"1\" SLOT=\"0\"/></MACHINE>"
                + "</PCBDATA></JOB>";
        DataRow row = onlyRow(parse(new SamsungAnalysisFactory(), "DECAN S2L", Collections.emptyMap(), xml, dev("DEV01", 1, "SPRO002")));
        assertRow(row, "1-03", "1", "C1", null);
        assertEquals("1", row.getString("board_code"));
    }

    @Test
    void cp45ReadsStepInformationAndSkipsMarks() {
        // The 8mm description comes from the PartInformation line for MTRL-A. The step with ref M1
        // and part MARK is dropped.
        String txt = "[PartInformation]\n"
                + "No\tPart\tx\tFeeder\n"
                + "1\tMTRL-A\tx\t8mm\n"
                + "\n"
                + "[Step Information]\n"
                + "No\tRef.\tPos X\tPos Y\tPos R\tFDR\tPart Name\tSK\ta\tb\n"
                + "1\tC1\t1.5\t2\t90\tF1\tMTRL-A\tN\ta\tb\n"
                + "2\tM1\t0\t0\t0\tA\tMARK\tN\ta\tb\n";
        assertRow(onlyRow(parse(new SamsungAnalysisFactory(), "CP45", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002"))),
                "F1", "1", "C1", "8mm");
    }

    @Test
    void sm320CountsArrayPcbAndReportsShortStepRow() {
        // Two array PCBs, one full step, one step cut after FDR and one cut after the part name.
        // The test expects one error row and two result rows.
        String txt = "Number of Array PCB:\t2\n"
                + "[Step Information]\n"
                + "No\tRef.\tPos X\tPos Y\tPos R\tFDR\tPart Name\tSK\ta\tb\n"
                + "1\tC1\t1.5\t2\t90\tF1\tMTRL-A\tN\ta\tb\n"
                + "2\tM1\t0\t0\t0\tA\n"
                + "3\tC2\t1.5\t2\t90\tF1\tMTRL-B\n";
        ParserResult result = parse(new SamsungAnalysisFactory(), "SM320", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002"));
        assertEquals(1, result.getErrorTable().size());
        assertEquals(2, result.getResultTable().size());
    }

    @Test
    void excenProRepeatsStepsPerArrayPcb() {
        // Here the array count follows a semicolon. The single step is emitted once per PCB, and
        // the second copy keeps position T1, sub code 2 and the 8mm description.
        String txt = "[PartInformation]\n"
                + "No\tPart\tx\tFeeder\n"
                + "1\tMTRL-A\tx\t8mm\n"
                + "\n"
                + "Number of Array PCB:;2\n"
                + "[Step Information]\n"
                + STEP_TITLE
                + "1\tC1\t1.5\t2\t90\tT1\tMTRL-A\tN\ta\tb\tc\n";
        ParserResult result = parse(new SamsungAnalysisFactory(), "EXCEN PRO", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002"));
        assertEquals(0, result.getErrorTable().size());
        assertEquals(2, result.getResultTable().size());
        assertRow(result.getResultTable().get(1), "T1", "2", "C1", "8mm");
    }

    @Test
    void excenProSkipsShortStepRow() {
        // The trailing End line is shorter than a step row and must produce neither an error nor a
        // row.
        String txt = "[Step Information]\n" + STEP_TITLE + "1\tC1\t1.5\t2\t90\tT1\tMTRL-A\tN\ta\tb\tc\nEnd\n";
        onlyRow(parse(new SamsungAnalysisFactory(), "EXCEN PRO", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002")));
    }

    @Test
    void excenProGivesFrontAndRearFeedersTheirSubCode() {
        // With no part section, feeder F1 gets sub code 1 and feeder R1 gets sub code 2.
        String txt = "[Step Information]\n" + STEP_TITLE + "1\tC1\t1.5\t2\t90\tF1\tMTRL-A\tN\ta\tb\tc\n"
                + "2\tC2\t1.5\t2\t90\tR1\tMTRL-A\tN\ta\tb\tc\n";
        ParserResult result = parse(new SamsungAnalysisFactory(), "EXCEN PRO", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002"));
        assertRow(result.getResultTable().get(0), "F1", "1", "C1", null);
        assertRow(result.getResultTable().get(1), "R1", "2", "C2", null);
    }

    @Test
    void sml120ReadsStepsAfterStation() {
        // Here the part section has the feeder in its fifth column, giving 12mm. The steps begin
        // after a Station line and a dash line.
        String txt = "[PartInformation]\n"
                + "No\tPart\tx\tx\tFeeder\n"
                + "1\tMTRL-A\tx\tx\t12mm\n"
                + "\n"
                + "[Step Information]\n"
                + "Station: 1\n"
                + "----\n"
                + STEP_TITLE
                + "1\tC1\t1.5\t2\t90\tT1\tMTRL-A\tN\ta\tb\tc\n";
        assertRow(onlyRow(parse(new SamsungAnalysisFactory(), "SLM120", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002"))),
                "T1", "2", "C1", "12mm");
    }

    @Test
    void sml120SkipsShortStepRow() {
        // Same station header as above; the End line after the step must be skipped without an
        // error.
        String txt = "[Step Information]\nStation: 1\n----\n" + STEP_TITLE + "1\tC1\t1.5\t2\t90\tT1\tMTRL-A\tN\ta\tb\tc\nEnd\n";
        onlyRow(parse(new SamsungAnalysisFactory(), "SLM120", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002")));
    }

    @Test
    void smGeCutsRefSuffixAndMapsSkipFlag() {
        // Part rows are space-separated, and the step table is closed by an ANC section. Ref C1.1
        // is cut at the dot to C1, and SK value 1 is stored as is_skip n.
        String txt = "[Part Information]\n"
                + "No Part x Feeder\n"
                + "1 MTRL-A x 8mm\n"
                + "\n"
                + "[Step Information]\n"
                + "No.\tRef.\tPos X\tPos Y\tPos R\tFDR\tPartname\tSK\tStation\ta\n"
                + "1\tC1.1\t1.5\t2\t90\tF1\tMTRL-A\t1\t1\ta\n"
                + "[ANC Information]\n";
        DataRow row = onlyRow(parse(new SamsungAnalysisFactory(), "SM-GE", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO002")));
        assertRow(row, "F1", "1", "C1", "8mm");
        assertEquals("n", row.getString("is_skip"));
    }

    @Test
    void smTakesSubCodeFromModelPositions() {
        // Sub code 3 and pos_type 1 do not appear in the text; they come from the model row given
        // to context, which lists F1.
        AppBeanContext appBeanContext = context("zt_smt_samsung", "'001', 'MD1', '3', 'F1', 1, 1, 1");
        String txt = "[Tape Feeder Information]\n"
                + "Pos\tFeeder\tPart\n"
                + "F1\t8mm\tMTRL-A\n"
                + "\n"
                + "STATION: 1\n"
                + "----\n"
                + "Ref.\tPos X\tPos Y\tPos R\tFDR\tPartname\tSK\ta\tb\tc\td\n"
                + "R1\t1.5\t2\t90\tF1\tMTRL-A\tN\ta\tb\tc\td\n"
                + "\n";
        DataRow row = onlyRow(parse(new SamsungAnalysisFactory(), "SM421", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO002")));
        assertRow(row, "F1", "3", "R1", "8mm");
        assertEquals(1, row.getInt("pos_type"));
    }

    @Test
    void sm411CopiesPerArrayPcbAndFillsUnusedFeeder() {
        // F1 and F2 both hold MTRL-A, but only F1 is named by step R1. With two array PCBs the
        // result has four rows, two of them F2 paired with R1.
        AppBeanContext appBeanContext = context("zt_smt_samsung", "'001', 'MD1', '3', 'F1', 1, 1, 1");
        String txt = "[Tape Feeder Information]\n"
                + "Pos\tFeeder\tPart\n"
                + "F1\t8mm\tMTRL-A\n"
                + "F2\t8mm\tMTRL-A\n"
                + "\n"
                + "Number of Array PCB:;2\n"
                + "STATION: 1\n"
                + "----\n"
                + "Ref.\tPos X\tPos Y\tPos R\tFDR\tPartname\tSK\ta\tb\tc\td\n"
                + "R1\t1.5\t2\t90\tF1\tMTRL-A\tN\ta\tb\tc\td\n"
                + "\n";
        ParserResult result = parse(new SamsungAnalysisFactory(), "SM411", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO002"));
        assertEquals(4, result.getResultTable().size());
        assertEquals(2, result.getResultTable().stream().filter(row -> "F2".equals(row.getString("pos_code"))
                && "R1".equals(row.getString("point_loc"))).count());
    }

    @Test
    void sm431FillsUnusedFeederInStepForm() {
        String txt = "[Tape Feeder Information]\nPos\tFeeder\tPart\nAF-1\t8mm\tMTRL-A\nAF-2\t8mm\tMTRL-A\n\nSTATION: 1\n----\n"
                + "Ref.\tPos X\tPos Y\tPos R\tFDR\tPartname\tSK\ta\tb\tc\td\nR1\t1.5\t2\t90\tAF-1\tMTRL-A\tN\ta\tb\tc\td\n\n";
        // No model row is given. Feeder AF-2, which no step uses, still yields a second row
        // reported as position F2, sub code 1, point R1.
        ParserResult result = parse(new SamsungAnalysisFactory(), "SM431", context("zt_smt_samsung"), Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO002"));
        assertEquals(2, result.getResultTable().size());
        assertRow(result.getResultTable().get(1), "F2", "1", "R1", null);
    }
}
