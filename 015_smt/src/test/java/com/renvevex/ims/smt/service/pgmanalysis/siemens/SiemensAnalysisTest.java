/*
 * Drives SiemensAnalysisFactory with the 8.0, 8.0-L4 and F5 XML layouts and with the 10.0 recipe
 * layout. The device_map parameter links station names to device codes. Each format must give one
 * row for the station mapped to DEV01, with a pos_code starting from location 1 and track 5
 * (1-05-...).
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SiemensAnalysisTest {

    /**
     * Maps station name ST1 to DEV01. A station missing from this map is expected to be left out
     * of the results.
     */
    private static final Map<String, String> DEVICE_MAP = Collections.singletonMap("device_map", "ST1=DEV01");

    /** 8.0 / 8.0-L4 / F5 共用: 元件目录(1025), 贴装点与链接, 供料链接, 站位目录(1015) */
    private static final String SIEMENS_XML = "<Root>"
            + "<Folder FolderType=\"1025\"><CComp OID=\"P1\" ObjectName=\"MTRL-A\" UserText=\"Cap\"/></Folder>"
            + "<CPlacementLink OID=\"L1\" lPanelIndex=\"1\" spComponentPlacement=\"C1\"/>"
            + "<CComponentPlacement OID=\"C1\" bstrRefDesignator=\"R1\" dOffsetX=\"1.5\" dOffsetY=\"2\" dAngle=\"0\" spComponentRef=\"P1\" bOmit=\"0\"/>"
            + "<CPickupLink OID=\"K1\" spStation=\"S1\" lTower=\"0\" lReserve=\"0\" nLocation=\"1\" lTrack=\"5\" spComponentRef=\"P1\"/>"
            + "<Folder FolderType=\"1015\"><Line><Station OID=\"S1\" ObjectName=\"ST1\"/></Line><ObjectName OID=\"S1\" ObjectName=\"ST1\"/></Folder>"
            + "</Root>";

    /**
     * A dev_code of DEV01 shows that station ST1 was resolved through device_map. MTRL-A and R1
     * come from the component and its placement.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(0, result.getErrorTable().size());
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("DEV01", row.getString("dev_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
        return row;
    }

    @Test
    void siemens80JoinsPlacementPickupAndStation() {
        // pos_code 1-05-1 starts with nLocation 1 and lTrack 5 from the pickup link. y_point is
        // compared with compareTo, so 2 and 2.0 both pass.
        DataRow row = onlyRow(parse(new SiemensAnalysisFactory(), "8.0", DEVICE_MAP, SIEMENS_XML, dev("DEV01", 1, "SPRO004")));
        assertEquals("1-05-1", row.getString("pos_code"));
        assertEquals("1", row.getString("sub_code"));
        assertEquals(0, new BigDecimal("2").compareTo(row.getNumeric("y_point")));
    }

    @Test
    void siemens8l4FindsPlacementThroughLink() {
        DataRow row = onlyRow(parse(new SiemensAnalysisFactory(), "8.0-L4", DEVICE_MAP, SIEMENS_XML, dev("DEV01", 1, "SPRO004")));
        assertEquals("1-05-1", row.getString("pos_code"));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getNumeric("x_point")));
    }

    @Test
    void f5PrefixesLocationToTrackAndReserve() {
        DataRow row = onlyRow(parse(new SiemensAnalysisFactory(), "F5", DEVICE_MAP, SIEMENS_XML, dev("DEV01", 1, "SPRO004")));
        assertEquals("1-05-1", row.getString("pos_code"));
        assertEquals("1", row.getString("sub_code"));
    }

    @Test
    void siemens10ReadsRecipeHeadSteps() {
        // Both the station name (L\ST1) and the component (P\MTRL-A) carry a prefix before a
        // backslash. The expected material MTRL-A and the device match show both prefixes are
        // stripped, and Division 2 is expected as the last part of 1-05-2.
        String xml = "<Recipe><Setup><Line><Station Name=\"L\\ST1\"><Area><Head><Steps><Step>"
                + "<Position Component=\"P\\MTRL-A\" ReferenceDesignator=\"R1\" PositionX=\"1.5\" PositionY=\"2\" PositionPhi=\"90\"/>"
                + "<Pickup Location=\"1\" Tower=\"0\" Track=\"5\" Division=\"2\" FeederType=\"8mm S\"/>"
                + "</Step></Steps></Head></Area></Station></Line></Setup></Recipe>";
        // Copied into a mutable map so encode_code can be added alongside device_map.
        Map<String, String> proPrm = new HashMap<>(DEVICE_MAP);
        proPrm.put("encode_code", "UTF-8");
        DataRow row = onlyRow(parse(new SiemensAnalysisFactory(), "10.0", proPrm, xml, dev("DEV01", 1, "SPRO004")));
        assertEquals("1-05-2", row.getString("pos_code"));
        assertEquals("8mm S", row.getString("fed_desc"));
    }

    @Test
    void stationMissingFromDeviceMapIsLeftOut() {
        // Adds a second station ST2 that has no device_map entry. Both 8.0 layouts must still
        // return just the single ST1 row, with no error.
        String xml = SIEMENS_XML.replace("</Line>", "<Station OID=\"S2\" ObjectName=\"ST2\"/></Line>")
                .replace("</Folder></Root>", "<ObjectName OID=\"S2\" ObjectName=\"ST2\"/></Folder></Root>");
        onlyRow(parse(new SiemensAnalysisFactory(), "8.0", DEVICE_MAP, xml, dev("DEV01", 1, "SPRO004")));
        onlyRow(parse(new SiemensAnalysisFactory(), "8.0-L4", DEVICE_MAP, xml, dev("DEV01", 1, "SPRO004")));
    }
}
