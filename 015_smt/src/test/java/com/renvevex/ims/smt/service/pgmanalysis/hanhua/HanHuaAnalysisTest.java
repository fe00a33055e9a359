/*
 * Tests the HanHua parser for the HM520 HF CSV format. Machine M1 is mapped to DEV01 through
 * device_map, and a row with SK 1 is dropped. FDR, REF, Part Name and X are expected as pos_code,
 * point_loc, mtrl_code and x_point, with no error rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.hanhua;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class HanHuaAnalysisTest {

    @Test
    void hm520CsvSkipsSkRowsAndMapsMachineToDevice() {
        // FDR 1-3 becomes pos_code 1-03, with the slot padded to two digits. The C2 row has SK 1,
        // so only C1 remains.
        String csv = "Machine,REF,X,Y,R,Part Name,Part Description,FDR,SK\n"
                + "M1,C1,1.5,2.5,90,MTRL-A,Cap,1-3,0\n"
                + "M1,C2,3.0,4.0,0,MTRL-B,Res,12-4,1\n";
        ParserResult result = parse(new HanHuaAnalysisFactory(), "HM520 HF", Collections.singletonMap("device_map", "M1=DEV01"),
                csv, dev("DEV01", 1, "SPRO0105"));

        assertEquals(0, result.getErrorTable().size());
        DataTable rows = result.getResultTable();
        assertEquals(1, rows.size());
        DataRow row = rows.get(0);
        assertEquals("DEV01", row.getString("dev_code"));
        assertEquals("MTRL-A", row.getString("mtrl_code"));
        assertEquals("1-03", row.getString("pos_code"));
        assertEquals("C1", row.getString("point_loc"));
        // compareTo ignores scale, so 1.5 and 1.50 both pass where equals would fail.
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getNumeric("x_point")));
    }
}
