/*
 * Feeds YamahaAnalysisFactory four inputs: XML for type 122, colon-headed comma sections for
 * G5S_DBOUBLEFEEDER, a single CSV line for RL, and a pair of CSV files for S20, passed to
 * parseFiles as name-to-bytes entries. Each test checks the derived position code, sub code and
 * location against material MTRL-A.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parseFiles;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class YamahaAnalysisTest {

    /**
     * Every Yamaha input uses material MTRL-A, so only position, sub code and location vary
     * between tests.
     */
    private static void assertRow(DataRow row, String posCode, String subCode, String pointLoc) {
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals(posCode, row.getString("pos_code"));
        assertEquals(subCode, row.getString("sub_code"));
        assertEquals(pointLoc, row.getString("point_loc"));
    }

    @Test
    void yamaha122RepeatsMountsPerBlock() {
        // BlockCount 2 repeats mount R1 (Exec 0) once per block, while R2 (Exec 1) must give no
        // row. Part 1's Setno 5 becomes pos_code 5.
        String xml = "<Job><Machine><Board><Info BlockCount=\"2\"/></Board>"
                + "<Parts><Part No=\"1\"><Name PartsName=\"MTRL-A\"/><Feed Setno=\"5\"/></Part></Parts>"
                + "<Mounts><Mount Exec=\"0\" Comp=\"1\" Comment=\"R1\" X=\"1.5\" Y=\"2\" R=\"90\"/><Mount Exec=\"1\" Comp=\"1\" Comment=\"R2\"/></Mounts>"
                + "</Machine></Job>";
        ParserResult result = parse(new YamahaAnalysisFactory(), "122", Collections.emptyMap(), xml, dev("DEV01", 1, "SPRO005"));
        DataTable rows = result.getResultTable();
        assertEquals(2, rows.size());
        assertRow(rows.get(1), "5", "1", "R1");
    }

    @Test
    void fsgsDoubleFeederSplitsSlotIntoLanes() {
        // M1 in the FEEDER and P-DAT01 lines is the device_map key for DEV01. Component 7 links
        // the placement to MTRL-A, and slot F05 on the double feeder is expected as pos_code
        // 1-05-2.
        String txt = ":L-CMPNT\n"
                + "7,MTRL-A\n"
                + ":FEEDER\n"
                + "M1,1,x,F05,7\n"
                + ":P-DAT01\n"
                + "1.5,2,90,x,7,x,x,M1,1,F05,x,x,x,x,x,x,x,x,x,x,R1\n";
        ParserResult result = parse(new YamahaAnalysisFactory(), "G5S_DBOUBLEFEEDER", Collections.singletonMap("device_map", "M1=DEV01"),
                txt, dev("DEV01", 1, "SPRO005"));
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertRow(row, "1-05-2", "1", "R1");
        assertEquals("DEV01", row.getString("dev_code"));
    }

    @Test
    void rlGivesOneRowPerLocation() {
        // Two locations follow the fixed columns, and each becomes its own row. Slot 12 is
        // expected as pos_code 112, and width 8 as fed_desc 8mm.
        String csv = "x,12,MTRL-A,x,x,x,8,x,x,R1,R2\n";
        ParserResult result = parse(new YamahaAnalysisFactory(), "RL", Collections.emptyMap(), csv, dev("DEV01", 1, "SPRO005"));
        DataTable rows = result.getResultTable();
        assertEquals(2, rows.size());
        assertRow(rows.get(1), "112", "1", "R2");
        assertEquals("8mm", rows.get(1).getString("fed_desc"));
    }

    @Test
    void s20JoinsFeederFileAndPlacementFile() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Kyu.csv holds the feeder side (FeedStyle and station number 5) and Tou.csv the
        // placements. They join on the component code, giving pos_code 1-05 and sub code 1 for
        // feed style ST-FR.
        files.put("Kyu.csv", "No,ComponentCode,FeedStyle,ST No.,x\n1,MTRL-A,ST-FR,5,x\n".getBytes(StandardCharsets.UTF_8));
        files.put("Tou.csv", "No,Component Code,Comment,x,y\n1,MTRL-A,R1,x,y\n".getBytes(StandardCharsets.UTF_8));
        ParserResult result = parseFiles(new YamahaAnalysisFactory(), "S20", context(), Collections.emptyMap(), files, dev("DEV01", 1, "SPRO005"));
        assertEquals(1, result.getResultTable().size());
        assertRow(result.getResultTable().get(0), "1-05", "1", "R1");
    }

    @Test
    void s20TakesPositionTypeFromFeedStyle() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Feed style CTF(Right) is expected to turn the position into T-05, with sub code 4 and
        // pos_type 2, where ST-FR gives 1-05 with sub code 1.
        files.put("Kyu.csv", "No,ComponentCode,FeedStyle,ST No.,x\n1,MTRL-A,CTF(Right),5,x\n".getBytes(StandardCharsets.UTF_8));
        files.put("Tou.csv", "No,Component Code,Comment,x,y\n1,MTRL-A,R1,x,y\n".getBytes(StandardCharsets.UTF_8));
        ParserResult result = parseFiles(new YamahaAnalysisFactory(), "S20", context(), Collections.emptyMap(), files, dev("DEV01", 1, "SPRO005"));
        assertRow(result.getResultTable().get(0), "T-05", "4", "R1");
        assertEquals(2, result.getResultTable().get(0).getInt("pos_type"));
    }
}
