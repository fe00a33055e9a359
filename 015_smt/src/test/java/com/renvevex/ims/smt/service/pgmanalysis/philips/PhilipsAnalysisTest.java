/*
 * Runs PhilipsAnalysisFactory over a tab-separated 201.0 file and over the XML job shared by AX301
 * and 501.0. Each format must yield the same single placement, which onlyRow checks field by
 * field.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PhilipsAnalysisTest {

    /** 301 与 501 共用: 站位区(Setup) 与 吸取动作(PpmActions) */
    private static final String SETUP_XML = "<Job><Setup><Section><SectionNum>1</SectionNum><Trolley>"
            + "<Feeder><FeederPos>3</FeederPos><FeederType>8mm</FeederType><Lane><LaneNum>1</LaneNum><PartNum>MTRL-A</PartNum></Lane></Feeder>"
            + "</Trolley></Section></Setup>"
            + "<PpmActions><PpmPos>1</PpmPos><Pick><FeederPos>3</FeederPos><LaneNum>1</LaneNum><ElRef>R1</ElRef><BoardNum>1</BoardNum>"
            + "<X>1.5</X><Y>2</Y><Rz>90</Rz></Pick></PpmActions></Job>";

    /**
     * Besides demanding no errors and one row, this asserts the fields every format must agree on.
     * For example, section 1, feeder 3 and lane 1 give pos_code 1-03-1.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("1-03-1", row.getString("pos_code"));
        assertEquals("1", row.getString("sub_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
        return row;
    }

    @Test
    void ver201JoinsFeederAndComponentLines() {
        // Lines starting with # are column titles. The FEEDER and COMPONENT lines share
        // component_id MTRL-A, which ties placement R1 to feeder 3, slot 1 and feeder type 8mm.
        String txt = "#\tfs_nb\tfdr\tslt\tcomponent_id\tfeeder_id\ttg_pos\n"
                + "FEEDER\tFS1\t3\t1\tMTRL-A\t8mm\tN/A\n"
                + "#\titem-code\tx\ty\tglob\tcomponent_id\ta\tb\tc\n"
                + "COMPONENT\tR1\t1.5\t2\t90\tMTRL-A\ta\tb\tc\n";
        DataRow row = onlyRow(parse(new PhilipsAnalysisFactory(), "201.0", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO009")));
        assertEquals("8mm", row.getString("fed_desc"));
    }

    @Test
    void ax301MatchesPicksToLanes() {
        DataRow row = onlyRow(parse(new PhilipsAnalysisFactory(), "AX301", Collections.emptyMap(), SETUP_XML, dev("DEV01", 1, "SPRO009")));
        assertEquals("8mm", row.getString("fed_desc"));
    }

    @Test
    void ver501MatchesPicksToLanes() {
        onlyRow(parse(new PhilipsAnalysisFactory(), "501.0", Collections.emptyMap(), SETUP_XML, dev("DEV01", 1, "SPRO009")));
    }

    @Test
    void ax301TakesNothingFromThePreviousPick() {
        // Adds a second Pick for R2 with no X, Y or board fields. Its x_point must be 0, so values
        // from the earlier pick are not carried over.
        String xml = SETUP_XML.replace("</Pick>", "</Pick><Pick><FeederPos>3</FeederPos><LaneNum>1</LaneNum><ElRef>R2</ElRef></Pick>");
        ParserResult result = parse(new PhilipsAnalysisFactory(), "AX301", Collections.emptyMap(), xml, dev("DEV01", 1, "SPRO009"));
        assertEquals(2, result.getResultTable().size());
        assertEquals("R2", result.getResultTable().get(1).getString("point_loc"));
        assertEquals("0", result.getResultTable().get(1).getString("x_point"));
    }
}
