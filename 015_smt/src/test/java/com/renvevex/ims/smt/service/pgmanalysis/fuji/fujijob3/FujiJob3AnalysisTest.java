/*
 * Builds a small binary NXT-JOB-III program inline and runs it through the shared parse helper
 * with the factory under test. It then checks the single row the parse yields. The bytes helper
 * lets numeric bytes and readable text sit side by side in one argument list.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujijob3;

import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.context;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.dev;
import static com.renvevex.ims.smt.service.pgmanalysis.PgmTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiAnalysisFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** 富士 NXT-JOB-III 二进制程序解析测试 */
class FujiJob3AnalysisTest {

    /** 整数写一个字节, 字符串写其 ASCII 字节 */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are written in argument order. ByteArrayOutputStream.write keeps only the low
        // eight bits of an Integer, so 0x4F lands as one byte and 256 would land as 0. A part that
        // is neither a String nor an Integer fails the cast.
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    void firstStandalonePlacementBlockLocatesTopReferences() {
        byte[] file = bytes(0x11, 2, 9, 0, 0, 0, 0x0A, "MODEL_LIST", 0x40, 2, "M1",
                0x70, 0x11, 0, 0, 0, 0, 0, "M1", 0x10, 0, 0, 0, 0, 0, 0x0D, "MACHINECONFIG",
                0x11, 2, 18, 0, 0, 0, 0x0B, "FEEDERSETUP", 0x30, 8, "FEEDERID", 0x30, 9, "UNITPOSID", 0x30, 10, "PARTNUMBER",
                0x30, 4, "SKIP", 0x30, 10, "FEEDERNAME", 0x30, 7, "REFLIST",
                0x40, 6, "AB1014", 0x40, 1, "1", 0x40, 2, "P1", 0x40, 1, "0", 0x40, 1, "F", 0x40, 2, "R1", 0x4F,
                0x11, 2, 6, 0, 0, 0,
                0x12, 2, 16, 0, 0, 0, 9, "PLACEMENT", 0x30, 2, "ID", 0x30, 5, "GSQSC", 0x40, 2, "R1", 0x40, 2, "C5", 0x4F, 0, 0);
        // The device_map option pairs the name M1, which appears in the bytes, with device DEV01
        // given to dev.
        ParserResult result = parse(new FujiAnalysisFactory(), "NXT-JOB-III", context(), Collections.singletonMap("device_map", "M1=DEV01"),
                file, dev("DEV01", 1, "SPRO001"));
        assertEquals(1, result.getResultTable().size());
        DataRow row = result.getResultTable().get(0);
        assertEquals("C5", row.getString("point_loc"));
        // BigDecimal.equals also compares scale, so a dosage of 1.0 would fail this check.
        assertEquals(BigDecimal.ONE, row.getObject("dosage"));
    }
}
