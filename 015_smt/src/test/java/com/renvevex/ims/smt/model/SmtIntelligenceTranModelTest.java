/*
 * Calls buildSnTree by reflection on a four-row table of lpn and parent ext_lpn. It expects a
 * single entry, P1, mapped to all of its descendants including the grandchild S11.
 */
package com.renvevex.ims.smt.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT智能移转: 一个 LPN 下有多个 SN 时, SN 树列出全部 SN
 */
class SmtIntelligenceTranModelTest {

    @Test
    void snTreeHoldsEveryChild() {
        DataTable snTable = new DataTable();
        // An empty ext_lpn marks P1 as the top; S11 hangs under S1, not directly under P1.
        for (String[] sn : new String[][] {{"P1", ""}, {"S1", "P1"}, {"S2", "P1"}, {"S11", "S1"}}) {
            DataRowImpl row = new DataRowImpl();
            row.setString("lpn", sn[0]);
            row.setString("ext_lpn", sn[1]);
            snTable.add(row);
        }

        Map<String, List<String>> tree = ReflectionTestUtils.invokeMethod(new SmtIntelligenceTranModel(), "buildSnTree", snTable);

        // Uses map and list equality, so S1 must not become a key of its own, and the order S1,
        // S11, S2 must match exactly.
        assertEquals(Map.of("P1", List.of("S1", "S11", "S2")), tree);
    }
}
