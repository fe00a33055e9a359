/*
 * Tests the Fuji parsers NEXIM, XP-143, XP-143_NONE, CP_842ME and NXT-CSV through
 * PgmTestSupport.parse with the database-less context, always for machine DEV01. Each test feeds a
 * small file in the model's layout. It then checks the material, position code, sub code and board
 * location in the result rows. The tests also check how reference lists, skipped slots and area
 * boundaries change the number of rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FujiAnalysisTest {

    /**
     * M1=DEV01 ties machine M1, as named inside the file, to the current machine. The NEXIM and
     * NXT-CSV result rows carry DEV01 as dev_code.
     */
    private static final Map<String, String> DEVICE_MAP = Collections.singletonMap("device_map", "M1=DEV01");

    /** XP-143 与 XP-143_NONE 共用: 站位-物料对照 (DEVICE+) 与 贴装顺序 (SEQUENCE+) */
    private static final String XP_TXT = "DEVICE+\n"
            + "GUTSTN,GUTSLTN,GUTPDN,X\n"
            + "1,5,MTRL-A,x\n"
            + "SEQUENCE+\n"
            + "GSQSC,GSQX,GSQY,GSQQ,GSQPNA,GSQSTN,GSQSLTN\n"
            + "R1-2,1.5,2,90,OTHER,1,5\n"
            + "R2,1.5,2,90,MTRL-A,1,O\n";

    /**
     * Every Fuji case expects MTRL-A as the material, so only position, sub code and location
     * vary.
     */
    private static void assertRow(DataRow row, String posCode, String subCode, String pointLoc) {
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals(posCode, row.getString("pos_code"));
        assertEquals(subCode, row.getString("sub_code"));
        assertEquals(pointLoc, row.getString("point_loc"));
    }

    @Test
    void neximSplitsRefListPerMappedMachine() {
        // Three header lines precede the data. The expected pos_code 1-5 and sub_code 1 come from
        // the row's 1 and 5 values. The quoted last field "1:R1 1:R2" is split into one result row
        // per reference.
        String csv = "h1\nh2\nh3\n"
                + "a,b,M1,1,x,x,x,MTRL-A,8mm,x,5,x,x,x,x,x,x,x,x,x,x,x,x,\"1:R1 1:R2\"\n";
        ParserResult result = parse(new FujiAnalysisFactory(), "NEXIM", DEVICE_MAP, csv, dev("DEV01", 1, "SPRO001"));
        DataTable rows = result.getResultTable();
        assertEquals(2, rows.size());
        assertRow(rows.get(1), "1-5", "1", "R2");
        assertEquals("DEV01", rows.get(1).getString("dev_code"));
    }

    @Test
    void xp143TakesMaterialFromSlotAndBoardFromLocation() {
        // The material comes from the DEVICE+ slot 1/5 rather than the OTHER named in the
        // sequence. R1-2 is split into point_loc R1 and board_code 2.
        ParserResult result = parse(new FujiAnalysisFactory(), "XP-143", Collections.emptyMap(), XP_TXT, dev("DEV01", 1, "SPRO001"));
        DataRow row = result.getResultTable().get(0);
        assertRow(row, "1-5", "1", "R1");
        assertEquals("2", row.getString("board_code"));
    }

    @Test
    void xp143NoneDropsSlotOAndKeepsLocation() {
        // The slot O placement is dropped, leaving one row, and its location stays whole as R1-2.
        ParserResult result = parse(new FujiAnalysisFactory(), "XP-143_NONE", Collections.emptyMap(), XP_TXT, dev("DEV01", 1, "SPRO001"));
        assertEquals(1, result.getResultTable().size());
        assertRow(result.getResultTable().get(0), "1-5", "1", "R1-2");
    }

    @Test
    void xp143ReadsEachAreaOnlyUpToTheNextOne() {
        // Both area orders must give the same single R1 row. Each area is therefore read only up
        // to the next area header. The two DEVICE+ headers place GUTPDN in different columns, so
        // the material column is found by header name.
        String seq = "SEQUENCE+\nGSQSC,GSQX,GSQY,GSQQ,GSQPNA,GSQSTN,GSQSLTN\nR1,1.5,2,90,OTHER,1,5\n";
        String deviceFirst = "DEVICE+\nGUTSTN,GUTSLTN,A,B,C,D,E,GUTPDN\n1,5,a,b,c,d,e,MTRL-A\n" + seq;
        String sequenceFirst = seq + "DEVICE+\nGUTSTN,GUTSLTN,GUTPDN,X\n1,5,MTRL-A,x\n";
        for (String model : new String[]{"XP-143", "XP-143_NONE"}) {
            for (String txt : new String[]{deviceFirst, sequenceFirst}) {
                ParserResult result = parse(new FujiAnalysisFactory(), model, Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO001"));
                assertEquals(1, result.getResultTable().size());
                assertRow(result.getResultTable().get(0), "1-5", "1", "R1");
            }
        }
    }

    @Test
    void cp842GivesPlacementsTheElementStation() {
        // The CP_842ME layout is quoted CSV with a BLOCK SEQUENCE+ area and an ELEMENT 01+ area,
        // each ending in a blank line. Station 01 and POS 5 give pos_code 1-05, with the slot
        // padded to two digits.
        String txt = "\"BLOCK\",\"SEQUENCE+\"\n"
                + "\"REF\",\"GSQX\",\"GSQY\",\"GSQQ\",\"GSQPNA\"\n"
                + "\"R1\",\"1.5\",\"2\",\"90\",\"MTRL-A\"\n"
                + "\n"
                + "\"ELEMENT\",\"01+\"\n"
                + "\"POS\",\"PARTNUMBER\",\"A\",\"B\"\n"
                + "\"5\",\"MTRL-A\",\"a\",\"b\"\n"
                + "\n";
        ParserResult result = parse(new FujiAnalysisFactory(), "CP_842ME", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO001"));
        assertEquals(1, result.getResultTable().size());
        assertRow(result.getResultTable().get(0), "1-05", "1", "R1");
    }

    @Test
    void cp842KeepsLayer2RowsWithEmptyTrailingColumns() {
        // Element 02+ gives sub_code 2 and pos_code 2-05. The element row ends in two empty quoted
        // fields and is still kept.
        String txt = "\"BLOCK\",\"SEQUENCE+\"\n"
                + "\"REF\",\"GSQX\",\"GSQY\",\"GSQQ\",\"GSQPNA\"\n"
                + "\"R1\",\"1.5\",\"2\",\"90\",\"MTRL-A\"\n"
                + "\n"
                + "\"ELEMENT\",\"02+\"\n"
                + "\"POS\",\"PARTNUMBER\",\"A\",\"B\"\n"
                + "\"5\",\"MTRL-A\",\"\",\"\"\n"
                + "\n";
        ParserResult result = parse(new FujiAnalysisFactory(), "CP_842ME", Collections.emptyMap(), txt, dev("DEV01", 1, "SPRO001"));
        assertEquals(1, result.getResultTable().size());
        assertRow(result.getResultTable().get(0), "2-05", "2", "R1");
    }

    @Test
    void nxtCsvSplitsRefListAndJoinsTapeAndPitch() {
        // ModuleNumber 2 and Location '05 give 2-05, with the leading quote dropped. TapeWidth 8
        // and FeedPitch 4 join as 8*4, and RefList yields rows R1 and R2.
        String csv = "LineName,ModelName,ModuleNumber,SideNo,PartNumber,Location,FeederType,TapeWidth,FeedPitch,QTY,RefList\n"
                + "L1,M1,2,0,MTRL-A,'05,W08,8,4,2,1:R1 1:R2\n";
        ParserResult result = parse(new FujiAnalysisFactory(), "NXT-CSV", DEVICE_MAP, csv, dev("DEV01", 1, "SPRO001"));
        DataTable rows = result.getResultTable();
        assertEquals(2, rows.size());
        assertRow(rows.get(0), "2-05", "2", "R1");
        assertEquals("DEV01", rows.get(0).getString("dev_code"));
        assertEquals("8*4", rows.get(0).getString("fed_desc"));
    }

    @Test
    void nxtCsvAcceptsQuotedHeaderWithSpaces() {
        // The header names are quoted and followed by a space after each comma, yet still match
        // and produce no error rows.
        String csv = "\"LineName\", \"ModelName\", \"ModuleNumber\", \"SideNo\", \"PartNumber\", \"Location\", \"FeederType\","
                + " \"TapeWidth\", \"FeedPitch\", \"QTY\", \"RefList\"\n"
                + "L1,M1,2,0,MTRL-A,'05,W08,8,4,1,1:R1\n";
        ParserResult result = parse(new FujiAnalysisFactory(), "NXT-CSV", DEVICE_MAP, csv, dev("DEV01", 1, "SPRO001"));
        assertEquals(0, result.getErrorTable().size());
        assertRow(result.getResultTable().get(0), "2-05", "2", "R1");
    }
}
