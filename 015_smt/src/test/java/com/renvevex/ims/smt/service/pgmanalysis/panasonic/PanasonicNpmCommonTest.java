/*
 * Checks that PanasonicNpmCommon.npmCommonAnalysisMethod, given bom_side 1 and the text bytes,
 * builds the part list stored under KEY_CDS_PART_LIST while passing over malformed lines.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class PanasonicNpmCommonTest {

    @Test
    void skipsShortPartsRowAndStockMarkerOnLastLine() {
        // Row 2 lacks columns, and the text ends on [StockData] with no newline or rows after it.
        // Neither may break parsing, and only MTRL-A should be listed.
        String txt = "[PartsData]\nIDNUM NAME CHIP SKIP FA\n1 MTRL-A 1 0 1\n2 MTRL-B\n[StockData]";
        DataRow param = DataRowImpl.create();
        param.setInt("bom_side", 1);
        param.setObject("att_data", txt.getBytes(StandardCharsets.UTF_8));
        param.setObject("pro_prm", DataRowImpl.create());
        DataRow result = new PanasonicNpmCommon(context()).npmCommonAnalysisMethod(param);
        assertEquals(1, result.getObject(PanasonicNpmCommon.KEY_CDS_PART_LIST, List.class).size());
    }
}
