/*
 * Runs BsLabelRuleHdModel.update against a TestDb seeded with three label rules, saving one update
 * row per test wrapped in a one-row DataTable. setUp runs before every test, so each test starts
 * from the same rows. R1 has prefix A and rule data d, R2 has no prefix and rule data d, and R3
 * has no prefix and rule data e, all with sn_size 4. One test checks that a rule keeping its own
 * prefix can still be saved. The other checks that changing R3 so it equals R2 is refused.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsLabelRuleHdTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 标签规则: 前缀不能与其他规则相同, 前缀、流水码、长度与规则内容都相同的规则不能重复
 */
class BsLabelRuleHdModelTest {

    private TestDb db;

    private BsLabelRuleHdModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_label_rule_hd");
        db.create(new BsLabelRuleHdTable());
        db.insert("bs_label_rule_hd", Map.of("label_rule_code", "R1", "label_rule_name", "R1", "prefix", "A", "sn_size", 4, "rule_data", "d"));
        // R2 matches R1 on sn_size 4 and rule data d but has no prefix, so it is the rule the
        // second test makes R3 equal to.
        db.insert("bs_label_rule_hd", Map.of("label_rule_code", "R2", "label_rule_name", "R2", "sn_size", 4, "rule_data", "d"));
        db.insert("bs_label_rule_hd", Map.of("label_rule_code", "R3", "label_rule_name", "R3", "sn_size", 4, "rule_data", "e"));
        model = db.wireModel(new BsLabelRuleHdModel());
    }

    @Test
    void ruleKeepingItsPrefixCanBeEdited() {
        DataRow row = rule("R1");
        // Old and new prefix are both A, which checks that R1 is not counted as clashing with its
        // own stored row.
        row.setString("old_prefix", "A");
        row.setString("prefix", "A");
        row.setNull("old_remark");
        row.setString("remark", "x");
        model.update(table(row));
        // Only R1 should carry the new remark, which shows the save went through and left the
        // other rules alone.
        assertEquals(List.of("R1"), db.jdbc.queryForList("select label_rule_code from bs_label_rule_hd where remark = 'x'", Map.of(), String.class));
    }

    @Test
    void renamedRuleEqualToAnotherIsRefused() {
        DataRow row = rule("R3");
        // R3 is renamed to R4 and its data changed from e to d, so it now matches R2: no prefix,
        // sn_size 4, data d.
        row.setString("label_rule_code", "R4");
        row.setString("old_rule_data", "e");
        row.setString("rule_data", "d");
        assertEquals("bs.msg.2621", assertThrows(SystemException.class, () -> model.update(table(row))).getMessage());
    }

    /**
     * Builds an update row that names the stored rule only through old_label_rule_code; each test
     * then adds the fields it changes.
     */
    private static DataRow rule(final String code) {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_label_rule_code", code);
        return row;
    }

    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
