/*
 * Checks UniversalAnalysisFactory on SRFF XML (FuzionSC2-14, SMT_DEI), on quoted dispense text
 * (AI_6241) and on a sectioned text export (GC-120). The GC-120 test also reads a zt_smt_universal
 * model-position row from context(...). The device code matters: the same valid SRFF under SPRO003
 * instead of SPRO007 is expected to be rejected with SMT0854.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class UniversalAnalysisTest {

    /**
     * Minimal SRFF input. Location R1 points to definition 7 for its part name, Slot 23 gives
     * feeder width and track, and the Place step links R1 to slot 23.
     */
    private static final String SRFF = "<SRFF>"
            + "<Product><SMEMAProduct>"
            + "<ComponentDefinition ComponentDefinitionId=\"7\" PartName=\"MTRL-A\"/>"
            + "<Location ReferenceDesignator=\"R1\" PositionX=\"1.5\" PositionY=\"2\" PositionZ=\"90\" ReferenceComponentDefinitionId=\"7\"/>"
            + "</SMEMAProduct><UICProduct><Slot FeederSlot=\"23\" Track=\"1\" Feeder=\"8mm\"/></UICProduct></Product>"
            + "<Process><UICProcess><Sequence><Section SectionType=\"Placements\">"
            + "<Step StepType=\"Place\" ReferenceDesignator=\"R1\" FeederSlot=\"23\"/>"
            + "</Section></Sequence></UICProcess></Process>"
            + "</SRFF>";

    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        return result.getResultTable().get(0);
    }

    @Test
    void fuzionScJoinsPlacementLocationAndSlot() {
        // The expected pos_code 2-23 ends with feeder slot 23.
        DataRow row = onlyRow(parse(new UniversalAnalysisFactory(), "FuzionSC2-14", Collections.emptyMap(), SRFF,
                dev("DEV01", 1, "SPRO007")));
        assertEquals("2-23", row.getString("pos_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("8mm", row.getString("fed_desc"));
        assertEquals("R1", row.getString("point_loc"));
        // 有点位即用量为 1
        assertEquals(0, BigDecimal.ONE.compareTo(row.getNumeric("dosage")));
    }

    @Test
    void smtDeiAddsTrackToPosCode() {
        // The same slot comes out as 1-23-1 here, with track 1 included. x_point 1.5 comes from
        // the Location's PositionX.
        DataRow row = onlyRow(parse(new UniversalAnalysisFactory(), "SMT_DEI", Collections.emptyMap(), SRFF,
                dev("DEV01", 1, "SPRO007")));
        assertEquals("1-23-1", row.getString("pos_code"));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getNumeric("x_point")));
    }

    @Test
    void doImport02ReadsDispenseHeadsAndInsertions() {
        // Assignment "MTRL-A/,x" names the material up to the slash for dispense head 3, and the
        // Insertion's Type "MTRL-A/" matches it. Pos holds x, y, rotation and a fourth value.
        String txt = "//* Dispense Head Assignments\n"
                + "DispenseHead: \"3\"   Assignment: \"MTRL-A/,x\"\n"
                + "//* Insertions\n"
                + "Insertion: \"R1\"   Type: \"MTRL-A/\"   Pos:1.5,2,90,0\n"
                + "//* Sequence\n";
        DataRow row = onlyRow(parse(new UniversalAnalysisFactory(), "AI_6241", Collections.emptyMap(), txt,
                dev("DEV01", 1, "SPRO007")));
        assertEquals("3", row.getString("pos_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
        assertEquals(0, new BigDecimal("90").compareTo(row.getNumeric("r_point")));
    }

    @Test
    void doImport02ReadsCoordinatesOfThreePartPos() {
        // A Pos with only three values (1.5,2,90) must still give x 1.5 and rotation 90.
        String txt = "//* Dispense Head Assignments\nDispenseHead: \"3\"   Assignment: \"MTRL-A/,x\"\n"
                + "//* Insertions\nInsertion: \"R1\"   Type: \"MTRL-A/\"   Pos:1.5,2,90\n//* Sequence\n";
        DataRow row = onlyRow(parse(new UniversalAnalysisFactory(), "AI_6241", Collections.emptyMap(), txt,
                dev("DEV01", 1, "SPRO007")));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getNumeric("x_point")));
        assertEquals(0, new BigDecimal("90").compareTo(row.getNumeric("r_point")));
    }

    @Test
    void deviceNotOfThisMethodIsReported() {
        // Same valid SRFF but device code SPRO003. The first error row must carry msg_code
        // SMT0854, and no result rows may be produced.
        ParserResult result = parse(new UniversalAnalysisFactory(), "FuzionSC2-14", Collections.emptyMap(), SRFF,
                dev("DEV01", 1, "SPRO003"));
        assertEquals("SMT0854", result.getErrorTable().get(0).getString("msg_code"));
        assertEquals(0, result.getResultTable().size());
    }

    @Test
    void doImport01LooksUpSubCodeInModelPositions() {
        // Model-position row holding '2' and '5-1'. The expected sub_code 2 for pos_code 5-1 is
        // taken from it.
        AppBeanContext appBeanContext = context("zt_smt_universal", "'001', 'MD1', '2', '5-1', 1, 1, 1");
        String txt = "//* Placements\n-\n-\n"
                + "\"Placement\" : \"R1\" \"Component ID\" : \"MTRL-A\" \"Circ\" : \"1\" \"X\" : \"1.5\" \"Y\" : \"2\" \"Theta\" : \"90\"\n"
                + "\n//* Magazines\n-\n-\n"
                + "\"Magazine\" : \"M1\"\n"
                + "\n//* Slots\n-\n-\n"
                + "\"Slot\" : \"5\" \"Track\" : \"1\" \"Component ID\" : \"MTRL-A\" \"Feeder\" : \"8mm\"\n"
                + "\n//* Sequences\n-\n-\n"
                + "\"Ref ID\" : \"R1\" \"Feeder Slot\" : \"5\" \"Circ\" : \"Offset 1\"\n"
                + "\n";
        DataRow row = onlyRow(parse(new UniversalAnalysisFactory(), "GC-120", appBeanContext, Collections.emptyMap(),
                txt.getBytes(StandardCharsets.UTF_8), dev("DEV01", 1, "SPRO007")));
        assertEquals("5-1", row.getString("pos_code"));
        assertEquals("2", row.getString("sub_code"));
        assertEquals("8mm", row.getString("fed_desc"));
        assertEquals("R1", row.getString("point_loc"));
    }
}
