/*
 * Calls BsLbruleModel.lbruleCheckData on a one-line rule R2 and expects result_code 0000, because
 * the stored rule R1 differs only in cut_rag. Both rules share org O1, seq 1, lbele_type 3,
 * cut_ord 0 and cut_bpos 1.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLbruleDtTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 条码规则重复检测: 各行要素 (含截取起始位置与长度) 都相同的规则才算重复
 */
class BsLbruleModelTest {

    @Test
    void rulesDifferingOnlyInCutRangeAreNotDuplicates() {
        TestDb db = new TestDb("t002_bs_lbrule");
        db.create(new BsLbruleDtTable());
        db.insert("bs_lbrule_dt", Map.of("org_code", "O1", "lbrule_code", "R1", "seq", 1, "lbele_type", 3, "cut_ord", 0, "cut_bpos", 1, "cut_rag", 5));
        BsLbruleModel model = db.wireModel(new BsLbruleModel());

        DataRow line = DataRowImpl.create();
        line.setString("org_code", "O1");
        line.setString("lbrule_code", "R2");
        line.setInt("seq", 1);
        line.setInt("lbele_type", 3);
        line.setInt("sno_interval", 1);
        line.setInt("cut_ord", 0);
        line.setInt("cut_bpos", 1);
        // The only field that differs from R1's line: length 3 instead of 5, which must be enough
        // to make the rules distinct.
        line.setInt("cut_rag", 3);
        DataTable table = new DataTable();
        table.add(line);

        // Result code 0000 is the outcome the test treats as not a duplicate.
        assertEquals("0000", model.lbruleCheckData(table).getString("result_code"));
    }
}
