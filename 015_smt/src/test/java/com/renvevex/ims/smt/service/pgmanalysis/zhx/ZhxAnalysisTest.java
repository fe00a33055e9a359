/*
 * Checks the ZHX spreadsheet parser in its two layouts, chosen by the type argument: the vertical
 * one (立式) locates columns by the titles on the second row, and the horizontal one (卧式) uses the
 * Chinese column titles shown. Each test builds a workbook with PgmTestSupport.xlsx, parses it,
 * and uses onlyRow for the checks both layouts share.
 */
package com.renvevex.ims.smt.service.pgmanalysis.zhx;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ZhxAnalysisTest {

    /**
     * Asserts that the parse gave exactly one row, for material MTRL-A at location R1, and returns
     * it for each test's layout-specific checks.
     */
    private static DataRow onlyRow(ParserResult result) {
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("R1", row.getString("point_loc"));
        return row;
    }

    @Test
    void verticalReadsTitledColumnsAndSkipsRowsWithoutFeeder() throws Exception {
        // The R2 row has an empty Feeder cell and must be dropped, and the trailing end row must
        // give no result, so only R1 remains.
        byte[] xls = xlsx(new String[][]{
                {"title"},
                {"No", "L", "X", "Y", "Dire", "Feeder", "PartNo"},
                {"1", "R1", "1.5", "2", "90", "F3", "MTRL-A"},
                {"2", "R2", "1", "1", "0", "", "MTRL-B"},
                {"end"}});
        DataRow row = onlyRow(parse(new ZhxAnalysisFactory(), "立式", context(), Collections.emptyMap(), xls, dev("DEV01", 1, "SPRO011")));
        assertEquals("F3", row.getString("pos_code"));
        // The assertions expect sub_code 1 with the station F3 taken unchanged.
        assertEquals("1", row.getString("sub_code"));
    }

    @Test
    void verticalReadsDirectionAndLastRowAfterBlankRow() throws Exception {
        // A null row sits between the titles and the only data row, which is also the sheet's last
        // row, so both the gap and the end of the sheet must be handled to reach R1.
        byte[] xls = xlsx(new String[][]{
                {"title"},
                {"No", "L", "X", "Y", "Dire", "Feeder", "PartNo", "方向"},
                null,
                {"1", "R1", "1.5", "2", "90", "F3", "MTRL-A", "L"}});
        DataRow row = onlyRow(parse(new ZhxAnalysisFactory(), "立式", context(), Collections.emptyMap(), xls, dev("DEV01", 1, "SPRO011")));
        // The extra 方向 column supplies verb_code, here L.
        assertEquals("L", row.getString("verb_code"));
    }

    @Test
    void horizontalSkipsUnusedStations() throws Exception {
        // The R2 row's station 999E must be skipped as unused, leaving only R1 at station 5.
        byte[] xls = xlsx(new String[][]{
                {"title"},
                {"No", "元件位置", "站位号码", "元件编号"},
                {"1", "R1", "5", "MTRL-A"},
                {"2", "R2", "999E", "MTRL-B"},
                {"end"}});
        DataRow row = onlyRow(parse(new ZhxAnalysisFactory(), "卧式", context(), Collections.emptyMap(), xls, dev("DEV01", 1, "SPRO011")));
        assertEquals("5", row.getString("pos_code"));
    }

    @Test
    void horizontalReadsLastRow() throws Exception {
        // The data row is the last row of the sheet, with no trailing row after it.
        byte[] xls = xlsx(new String[][]{{"title"}, {"No", "元件位置", "站位号码", "元件编号"}, {"1", "R1", "5", "MTRL-A"}});
        assertEquals("5", onlyRow(parse(new ZhxAnalysisFactory(), "卧式", context(), Collections.emptyMap(), xls, dev("DEV01", 1, "SPRO011")))
                .getString("pos_code"));
    }
}
