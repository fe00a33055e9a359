/*
 * Tests the Juki parsers JA_NETS, JUKI-LX, JUKI_JM20 in XML and TXT form, JX-300LED, JX-350,
 * JUKI_JM-100, IS-XLS and JUKI_RX7. Most layouts hold a placement section and a pick or feeder
 * section, which are joined by component name, including names in another letter case. The feeder
 * side supplies the position code and feeder description. Several tests replace the check helper
 * with a Mockito mock, whose unstubbed checkData returns null. The RX7 test stubs it to return a
 * joined-board count.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class JukiAnalysisTest {

    /**
     * Text files are produced by parse as UTF-8 bytes. Passing encode_code UTF-8 makes the parser
     * decode them, including any Chinese headers, the same way.
     */
    private static final Map<String, String> UTF8 = Collections.singletonMap("encode_code", "UTF-8");

    /** 贴片数据 + 吸取数据 (英文标题), JX-300 与 JX-350 共用 */
    private static final String PLACE_PICK = "< Placement data/input seq.>\n"
            + "No. CompID X Y Angle Compo\n"
            + "1 R1 1.5 2 90 MTRL-A\n"
            + "\n"
            + "< Pick data/input seq. >\n"
            + "No. 元件名称 Pack\n"
            + "1 MTRL-A F-1\n";

    @Test
    void netsReadsEnglishPickDataWithoutFeederLocationColumn() {
        AppBeanContext appBeanContext = context();
        ReflectionTestUtils.setField(appBeanContext, "checkHelper", mock(CheckHelper.class));
        // Both sections carry a [#A marker, and A matches the device_map entry A=DEV01. The pick
        // header has no feeder-location column. The lower-case mtrl-a still joins MTRL-A, pick No.
        // 5 leads the expected pos_code 5-0, and FeederType gives fed_desc CF08.
        String txt = "< Placement data/input seq.>\n[#A\nNo.,CompID,X,Y,Angle,Compo\n1,R1,1.5,2,90,MTRL-A\n"
                + "< Pick data/input seq. >\n[#A\nNo.,Component,Pack,FeederType\n5,mtrl-a,Tape,CF08\n";
        Map<String, String> proPrm = new HashMap<>(UTF8);
        proPrm.put("device_map", "A=DEV01");
        DataRow row = onlyRow(parse(new JukiAnalysisFactory(), "JA_NETS", appBeanContext, proPrm, txt.getBytes(StandardCharsets.UTF_8),
                dev("DEV01", 1, "SPRO003")));
        assertEquals("5-0", row.getString("pos_code"));
        assertEquals("CF08", row.getString("fed_desc"));
    }

    /**
     * Fails unless there are no error rows and exactly one result row, then returns that row.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        return result.getResultTable().get(0);
    }

    private static void assertRow(DataRow row, String posCode, String subCode, String mtrlCode, String pointLoc) {
        assertEquals(posCode, row.getString("pos_code"));
        assertEquals(subCode, row.getString("sub_code"));
        assertEquals(mtrlCode, row.getString("mtrl_code"));
        assertEquals(pointLoc, row.getString("point_loc"));
    }

    @Test
    void lxGivesSurplusFeederNoPlacementAndAcceptsFileWithoutFeeders() {
        AppBeanContext appBeanContext = context();
        ReflectionTestUtils.setField(appBeanContext, "checkHelper", mock(CheckHelper.class));
        // With no Pos. section, the placement finds no feeder and the result is empty. Appending
        // feeders F1 and F2 for MTRL-A yields exactly one row on F1, so the surplus F2 adds
        // nothing.
        String txt = "No. CompID X Y Angle Compo Skip\n1 R1 1.5 2 90 MTRL-A No\n";
        assertEquals(0, parse(new JukiAnalysisFactory(), "JUKI-LX", appBeanContext, UTF8, txt.getBytes(StandardCharsets.UTF_8),
                dev("DEV01", 1, "SPRO003")).getResultTable().size());
        txt += "\nPos. Component\nF1 MTRL-A\nF2 MTRL-A\n";
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JUKI-LX", appBeanContext, UTF8, txt.getBytes(StandardCharsets.UTF_8),
                dev("DEV01", 1, "SPRO003"))), "F1", "1", "MTRL-A", "R1");
    }

    @Test
    void jm20XmlJoinsPlacesWithFeederAndTray() {
        // R1-2 splits into point_loc R1 and board_code 2. MTRL-A is a Tape part on Feeder hole 5
        // with CF08, giving sub_code 1. MTRL-T is a Tray part on MTS tray base T1, giving sub_code
        // 2 and pos_type 2. U1 has no PlaceAngle and is still kept.
        String xml = "<Job><Core><Place>"
                + "<P><PlaceId>R1-2</PlaceId><PlacePos x=\"1.5\" y=\"2\"/><PlaceAngle angle=\"90\"/><CompoName>MTRL-A</CompoName></P>"
                + "<P><PlaceId>U1</PlaceId><PlacePos x=\"5\" y=\"6\"/><CompoName>MTRL-T</CompoName></P>"
                + "</Place></Core><Model><Compo>"
                + "<C><CompoBasic><CompoName>MTRL-A</CompoName></CompoBasic><PackageData><Package>Tape</Package><PackageInfo><Tape><Kind>8</Kind></Tape></PackageInfo></PackageData></C>"
                + "<C><CompoBasic><CompoName>MTRL-T</CompoName></CompoBasic><PackageData><Package>Tray</Package><PackageInfo/></PackageData></C>"
                + "</Compo></Model><Machine>"
                + "<Feeder><Feeder><CompoName>MTRL-A</CompoName><HoleNo no=\"5\"/><FeederType>CF08</FeederType></Feeder></Feeder>"
                + "<MTS><MTS><CompoName>MTRL-T</CompoName><TrayBaseNo no=\"T1\"/></MTS></MTS>"
                + "</Machine></Job>";
        ParserResult result = parse(new JukiAnalysisFactory(), "JUKI_JM20", UTF8, xml, dev("DEV01", 1, "SPRO003"));

        assertEquals(0, result.getErrorTable().size());
        DataTable rows = result.getResultTable();
        assertEquals(2, rows.size());
        DataRow feeder = rows.get(0);
        assertRow(feeder, "5", "1", "MTRL-A", "R1");
        assertEquals("2", feeder.getString("board_code"));
        assertEquals("CF08", feeder.getString("fed_desc"));
        assertRow(rows.get(1), "T1", "2", "MTRL-T", "U1");
        assertEquals(2, rows.get(1).getInt("pos_type"));
    }

    @Test
    void jm20XmlMarksNoUsePlaceAsSkipped() {
        // PlaceSkip NOUSE under Attr gives is_skip Y. The Compo and MTS elements are empty, and
        // the feeder alone locates the part.
        String xml = "<Job><Core><Place><P><PlaceId>R1</PlaceId><Attr><PlaceSkip>NOUSE</PlaceSkip></Attr><CompoName>MTRL-A</CompoName></P>"
                + "</Place></Core><Model><Compo/></Model><Machine><Feeder><Feeder><CompoName>MTRL-A</CompoName><HoleNo no=\"5\"/></Feeder>"
                + "</Feeder><MTS/></Machine></Job>";
        ParserResult result = parse(new JukiAnalysisFactory(), "JUKI_JM20", UTF8, xml, dev("DEV01", 1, "SPRO003"));
        assertEquals("Y", result.getResultTable().get(0).getString("is_skip"));
    }

    @Test
    void jm20TxtReplacesSidePrefixOfHoleNo() {
        // Hole number "F - 1", written with spaces, is expected as pos_code 1-1, with the F side
        // prefix replaced by 1. R1-2 still yields point_loc R1.
        String txt = "[贴片数据:输入顺序]\n"
                + "----\n"
                + "编号 CompID X Y Angle Compo\n"
                + "1 R1-2 1.5 2 90 MTRL-A\n"
                + "\n"
                + "送料器设置信息\n"
                + "----\n"
                + "孔号 元件名 包装 通道/间距\n"
                + "F - 1 MTRL-A 带状 8/4\n";
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JUKI_JM20-TXT", UTF8, txt, dev("DEV01", 1, "SPRO003"))),
                "1-1", "1", "MTRL-A", "R1");
    }

    @Test
    void jm20TxtSkipsShortRowAndTakesFeederDescription() {
        // Row 2 stops before Compo and yields no row. 8/4 from the 通道/间距 column becomes fed_desc,
        // and pos_type is 1.
        String txt = "[贴片数据:输入顺序]\n----\n编号 CompID X Y Angle Compo\n1 R1 1.5 2 90 MTRL-A\n2 R2 1 1 0\n\n"
                + "送料器设置信息\n----\n孔号 元件名 包装 通道/间距\nF - 1 MTRL-A 带状 8/4\n";
        DataRow row = onlyRow(parse(new JukiAnalysisFactory(), "JUKI_JM20-TXT", UTF8, txt, dev("DEV01", 1, "SPRO003")));
        assertEquals("8/4", row.getString("fed_desc"));
        assertEquals(1, row.getInt("pos_type"));
    }

    @Test
    void jx300JoinsPlacementAndPickData() {
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JX-300LED", UTF8, PLACE_PICK, dev("DEV01", 1, "SPRO003"))),
                "F-1", "1", "MTRL-A", "R1");
    }

    @Test
    void jx300MatchesPickDataInOtherCase() {
        // Only the pick row's material is lowercased. The result keeps MTRL-A as written in the
        // placement data.
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JX-300LED", UTF8, PLACE_PICK.replace("1 MTRL-A F-1", "1 mtrl-a F-1"),
                dev("DEV01", 1, "SPRO003"))), "F-1", "1", "MTRL-A", "R1");
    }

    @Test
    void jx350JoinsPlacementAndPickData() {
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JX-350", UTF8, PLACE_PICK, dev("DEV01", 1, "SPRO003"))),
                "F-1", "1", "MTRL-A", "R1");
    }

    @Test
    void jx350MatchesPickDataInOtherCase() {
        assertRow(onlyRow(parse(new JukiAnalysisFactory(), "JX-350", UTF8, PLACE_PICK.replace("1 MTRL-A F-1", "1 mtrl-a F-1"),
                dev("DEV01", 1, "SPRO003"))), "F-1", "1", "MTRL-A", "R1");
    }

    @Test
    void jm100CutsMaterialPrefixAndReadsFeeder() {
        // The P- prefix is cut from the material in both sections, so P-MTRL-A joins and is
        // reported as MTRL-A. Pack F-1 gives pos_code and Feeder CF08 gives fed_desc.
        String txt = "[贴片数据:输入顺序]\n"
                + "No. CompID X Y Angle Compo\n"
                + "1 R1 1.5 2 90 P-MTRL-A\n"
                + "\n"
                + "< 吸取数据:输入顺序 >\n"
                + "No. Compo Pack Feeder\n"
                + "1 P-MTRL-A F-1 CF08\n";
        DataRow row = onlyRow(parse(new JukiAnalysisFactory(), "JUKI_JM-100", UTF8, txt, dev("DEV01", 1, "SPRO003")));
        assertRow(row, "F-1", "1", "MTRL-A", "R1");
        assertEquals("CF08", row.getString("fed_desc"));
    }

    @Test
    void jm100MatchesPickDataInOtherCaseAndJoinsRearLeftHole() {
        // Pack "RL- 1" has a space after the dash and is expected as RL-1. The lower-case p-mtrl-a
        // has its prefix cut and still matches.
        String txt = "[贴片数据:输入顺序]\nNo. CompID X Y Angle Compo\n1 R1 1.5 2 90 P-MTRL-A\n\n"
                + "< 吸取数据:输入顺序 >\nNo. Compo Pack Feeder\n1 p-mtrl-a RL- 1 CF08\n";
        DataRow row = onlyRow(parse(new JukiAnalysisFactory(), "JUKI_JM-100", UTF8, txt, dev("DEV01", 1, "SPRO003")));
        assertEquals("RL-1", row.getString("pos_code"));
        assertEquals("CF08", row.getString("fed_desc"));
    }

    @Test
    void isXlsJoinsPlacementAndSupplySheets() throws Exception {
        // Each section title is followed by two filler rows before its header, and the data start
        // in the second column. Supply No. 1 becomes pos_code F1, and 供应装置 CF08 becomes fed_desc.
        String[][] cells = {
                {"< 贴片数据 >"}, {"-"}, {"-"},
                {"", "贴片ID", "X", "Y", "角度", "元件名"},
                {"", "R1", "1.5", "2", "90", "MTRL-A"},
                {"< 吸取数据 >"}, {"-"}, {"-"},
                {"", "编号", "元件名", "供应装置"},
                {"", "1", "MTRL-A", "CF08"}};
        DataRow row = onlyRow(parse(new JukiAnalysisFactory(), "IS-XLS", context(), Collections.emptyMap(), xlsx(cells),
                dev("DEV01", 1, "SPRO003")));
        assertRow(row, "F1", "1", "MTRL-A", "R1");
        assertEquals("CF08", row.getString("fed_desc"));
    }

    @Test
    void isXlsReadsShortPlacementRowAndEveryPickupRowOfThePart() throws Exception {
        // Here 元件名 comes before X in the header, and the R1 row ends after the material. Both
        // supply rows for MTRL-A receive R1, giving two rows with F2 second.
        String[][] cells = {
                {"< 贴片数据 >"}, {"-"}, {"-"},
                {"", "贴片ID", "元件名", "X", "Y", "角度", "跳过"},
                {"", "R1", "MTRL-A"},
                {"< 吸取数据 >"}, {"-"}, {"-"},
                {"", "编号", "元件名", "供应装置"},
                {"", "1", "MTRL-A", "CF08"},
                {"", "2", "MTRL-A", "CF12"}};
        ParserResult result = parse(new JukiAnalysisFactory(), "IS-XLS", context(), Collections.emptyMap(), xlsx(cells),
                dev("DEV01", 1, "SPRO003"));
        assertEquals(2, result.getResultTable().size());
        assertRow(result.getResultTable().get(1), "F2", "1", "MTRL-A", "R1");
    }

    @Test
    void rx7RepeatsPlacementsPerJoinedBoardOfTheProduct() {
        // checkData for bs_mtrl_smt with id 0 returns joined_board 2. Together with
        // is_prod_joinqty Y, the single R1 placement is repeated per joined board, giving two
        // rows.
        AppBeanContext appBeanContext = context();
        CheckHelper checkHelper = mock(CheckHelper.class);
        DataRow mtrlSmt = DataRowImpl.create();
        mtrlSmt.setInt("joined_board", 2);
        when(checkHelper.checkData(eq("bs_mtrl_smt"), any(DataRow.class), eq(0L))).thenReturn(mtrlSmt);
        ReflectionTestUtils.setField(appBeanContext, "checkHelper", checkHelper);
        // The sections are [优化顺] and [分布]. MTRL-A/01 is reported as MTRL-A, without the /01
        // suffix.
        String txt = "[优化顺]\n"
                + "编号 贴片ID X Y 角度 元件名\n"
                + "1 R1 1.5 2 90 MTRL-A/01\n"
                + "[分布]\n"
                + "孔号 元件名 包装\n"
                + "F-1 MTRL-A/01 带状\n";
        Map<String, String> proPrm = new HashMap<>(UTF8);
        proPrm.put("is_prod_joinqty", "Y");
        ParserResult result = parse(new JukiAnalysisFactory(), "JUKI_RX7", appBeanContext, proPrm, txt.getBytes(StandardCharsets.UTF_8),
                dev("DEV01", 1, "SPRO003"));
        assertEquals(2, result.getResultTable().size());
        assertRow(result.getResultTable().get(1), "F-1", "1", "MTRL-A", "R1");
    }

    @Test
    void rx7GivesSurplusFeederNoLocationAndMatchesOtherCase() {
        AppBeanContext appBeanContext = context();
        ReflectionTestUtils.setField(appBeanContext, "checkHelper", mock(CheckHelper.class));
        // Three feeders hold the part, one of them in lower case. The single placement still gives
        // exactly one row, so the extra feeders add none.
        String txt = "[优化顺]\n编号 贴片ID X Y 角度 元件名\n1 R1 1.5 2 90 MTRL-A/01\n"
                + "[分布]\n孔号 元件名 包装\nF-1 MTRL-A/01 带状\nF-2 MTRL-A/01 带状\nF-3 mtrl-a/01 带状\n";
        ParserResult result = parse(new JukiAnalysisFactory(), "JUKI_RX7", appBeanContext, UTF8, txt.getBytes(StandardCharsets.UTF_8),
                dev("DEV01", 1, "SPRO003"));
        assertEquals(1, result.getResultTable().size());
    }
}
