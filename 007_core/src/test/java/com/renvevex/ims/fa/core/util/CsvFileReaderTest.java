/*
 * Feeds byte streams to CsvFileReader and reads one record per readFields call until it returns
 * null at the end of the input.
 */
package com.renvevex.ims.fa.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * CSV import rules: UTF-8 byte order mark skipped, quoted separators, doubled qualifiers and
 * quoted line breaks.
 */
class CsvFileReaderTest {

    @Test
    void readsQuotedFieldsAcrossLines() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // These three bytes are the UTF-8 byte order mark; the first field must come back as
        // mtrl_code without it.
        bytes.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        // The second record has a comma and doubled quotes inside quotes; the third has a line
        // break inside quotes and an empty middle field.
        bytes.write("mtrl_code,desc,qty\nM-01,\"bolt, \"\"M8\"\"\",3\n\"two\nlines\",,7\n".getBytes(StandardCharsets.UTF_8));

        try (CsvFileReader reader = new CsvFileReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8")) {
            assertEquals(Arrays.asList("mtrl_code", "desc", "qty"), reader.readFields());
            // The quoted field loses its outer quotes and each doubled quote becomes one, giving
            // bolt, "M8".
            assertEquals(Arrays.asList("M-01", "bolt, \"M8\"", "3"), reader.readFields());
            // The quoted line break stays inside the field instead of ending the record.
            assertEquals(Arrays.asList("two\nlines", "", "7"), reader.readFields());
            assertNull(reader.readFields());
        }
    }

    @Test
    void keepsEmptyLastField() throws IOException {
        // The trailing comma before the newline must yield a third, empty field rather than just
        // two fields.
        byte[] bytes = "mtrl_code,qty,remark\nM-01,3,\n".getBytes(StandardCharsets.UTF_8);

        try (CsvFileReader reader = new CsvFileReader(new ByteArrayInputStream(bytes), "UTF-8")) {
            assertEquals(Arrays.asList("mtrl_code", "qty", "remark"), reader.readFields());
            assertEquals(Arrays.asList("M-01", "3", ""), reader.readFields());
        }
    }
}
