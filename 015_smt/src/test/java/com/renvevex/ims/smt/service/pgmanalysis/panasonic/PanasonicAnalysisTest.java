package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PanasonicAnalysisTest {

    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        return result.getResultTable().get(0);
    }

    @Test
    void aiNcFileNamesStationsAfterZ() {
        String nc = "N1 R1 X1000Y2000Z5V90W0\n"
                + "N2 R2 X1000Y2000Z121V90W0\n"
                + "%\n";
        DataRow row = onlyRow(parse(new PanasonicAnalysisFactory(), "AI_RHSG", Collections.emptyMap(), nc, dev("DEV01", 1, "SPRO001")));
        assertEquals("Z005", row.getString("pos_code"));
        assertEquals("Z005", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
    }

    @Test
    void bmJoinsNcDataWithSetupParts() {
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
}
