/*
 * Calls PanasonicCm2Common.cmCommonAnalysisMethod directly, with the text as UTF-8 bytes in
 * att_data and an empty pro_prm row, then reads the errorMsgList and cdsPartDtoList it returns. In
 * this variant PartsLib rows are keyed by part name, and the reel width is taken from them.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm2.PanasonicCm2Common;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class PanasonicCm2CommonTest {

    @Test
    void skipsMissingSectionsAndShortRows() {
        // Part 2 (MTRL-B) has too few columns and must be dropped without an error. That leaves
        // one part, whose reel width 8mm comes from the PartsLib row named MTRL-A. The StockData
        // row is shorter than its title line.
        String txt = "[PartsData]\nIDNUM NAME CHIP SKIP\n1 MTRL-A 1 0\n2 MTRL-B\n"
                + "[PartsLib]\n PartsName ReelWidth SendPitch a b\nMTRL-A 8mm 4 a b\n"
                + "[StockData]\nIDNUM N PA PB PC PD PE PF PG PH PI PJ TA TB TC TD TE TF TG TH TI TJ DA\n1 1 1 0 0 0 0 0 0 0 0 0 0\n";
        DataRow param = DataRowImpl.create();
        param.setObject("att_data", txt.getBytes(StandardCharsets.UTF_8));
        param.setObject("pro_prm", DataRowImpl.create());
        DataRow result = new PanasonicCm2Common(context()).cmCommonAnalysisMethod(param);
        assertEquals(0, result.getObject("errorMsgList", List.class).size());
        List<CdsPartDto> parts = result.getObject("cdsPartDtoList", List.class);
        assertEquals(1, parts.size());
        assertEquals("8mm", parts.get(0).getReelWidth());
    }
}
