/*
 * Checks that FujiDoXpfGenXml.genXml cuts a raw text into sections, each opened by a name such as
 * FeederReportUnit_1 followed by an XML prolog. The section names, without the _1 suffix, are
 * collected in order into devInfo, and a PartReportUnit_1 file appears beside the raw file.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.util.TextFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FujiDoXpfGenXmlTest {

    @Test
    void sectionWithAttributesEndsAtItsClosingTag(@TempDir File dir) throws Exception {
        File raw = new File(dir, "raw.txt");
        // FeederReport's root tag carries an attribute, so the opening and closing tags differ.
        // The next section must still start after </FeederReport>, and the trailing "end" line
        // comes after the last section.
        TextFileUtils.writeText(raw.getPath(), "FeederReportUnit_1<?xml version=\"1.0\"?>\n<FeederReport xmlns=\"urn:x\">\n</FeederReport>\n"
                + "PartReportUnit_1<?xml version=\"1.0\"?>\n<PartReport>\n</PartReport>\nend\n");
        List<String> devInfo = new ArrayList<>();
        new FujiDoXpfGenXml().genXml(devInfo, raw);
        assertEquals(Arrays.asList("FeederReportUnit", "PartReportUnit"), devInfo);
        assertTrue(new File(dir, "PartReportUnit_1").isFile());
    }
}
