/*
 * Exercises the beforeUpdateRow hook of QcSplRuleModel directly, with no Spring context. The
 * constructor wires a real CheckHelper into the model by reflection, rule builds a complete insert
 * row, and save wraps a row in an UpdateRowEventObject of type insert or update. Each test saves a
 * row at the limit and a row just past it, and expects a RuntimeException only for the one past
 * it.
 */
package com.renvevex.ims.qc.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 抽样规则: 判定数量 (spl_lt_qty1 / spl_lt_qty2) 须在 0 与抽样数量 spl_lt_qty 之间, spl_lt_qty2 为 0 时不检查;
 * 修改时未送抽样数量则以原值为上限
 */
class QcSplRuleModelTest {

    private final QcSplRuleModel model = new QcSplRuleModel();

    /**
     * Both fields are normally injected, so they are set by reflection here; without this the
     * model's checkHelper would be null when the hook runs.
     */
    QcSplRuleModelTest() {
        CheckHelper checkHelper = new CheckHelper();
        ReflectionTestUtils.setField(checkHelper, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
    }

    /**
     * Fixes the type and status columns so that only the three quantities differ between cases.
     */
    private static DataRow rule(int splLtQty, int splLtQty1, int splLtQty2) {
        DataRow row = DataRowImpl.create();
        row.setInt("qcproc_type", 0);
        row.setInt("qcrule_type", 1);
        row.setInt("qc_stat1", 2);
        row.setInt("qc_stat2", 2);
        row.setNumeric("spl_lt_qty", BigDecimal.valueOf(splLtQty));
        row.setNumeric("spl_lt_qty1", BigDecimal.valueOf(splLtQty1));
        row.setNumeric("spl_lt_qty2", BigDecimal.valueOf(splLtQty2));
        return row;
    }

    private void save(DataRow row, String updateType) {
        model.beforeUpdateRow(new UpdateRowEventObject(model, null, null, row, updateType));
    }

    @Test
    void insertKeepsJudgedQuantitiesWithinSampleQuantity() {
        // The limit is inclusive: 50 of 50 passes and 51 of 50 fails. A second quantity of 60
        // fails even though the first quantity, 10, is in range.
        assertDoesNotThrow(() -> save(rule(50, 50, 0), "insert"));
        assertThrows(RuntimeException.class, () -> save(rule(50, 51, 0), "insert"));
        assertThrows(RuntimeException.class, () -> save(rule(50, 10, 60), "insert"));
    }

    @Test
    void updateWithoutSampleQuantityUsesTheStoredOne() {
        // The update row carries only the stored sample quantity 20 and a new first quantity, so
        // 21 must fail and 20 must pass; the same row object is saved twice.
        DataRow row = DataRowImpl.create();
        row.setNumeric("old_spl_lt_qty", BigDecimal.valueOf(20));
        row.setNumeric("spl_lt_qty1", BigDecimal.valueOf(21));
        assertThrows(RuntimeException.class, () -> save(row, "update"));
        row.setNumeric("spl_lt_qty1", BigDecimal.valueOf(20));
        assertDoesNotThrow(() -> save(row, "update"));
    }

    @Test
    void updateLoweringSampleQuantityChecksTheStoredSecondQuantity() {
        // The sample quantity drops to 10 while no judged quantity is sent, so the stored second
        // quantity is held against it: 20 must fail, 10 must pass, and the stored first quantity 5
        // stays in range both times.
        DataRow row = DataRowImpl.create();
        row.setNumeric("spl_lt_qty", BigDecimal.valueOf(10));
        row.setNumeric("old_spl_lt_qty1", BigDecimal.valueOf(5));
        row.setNumeric("old_spl_lt_qty2", BigDecimal.valueOf(20));
        assertThrows(RuntimeException.class, () -> save(row, "update"));
        row.setNumeric("old_spl_lt_qty2", BigDecimal.valueOf(10));
        assertDoesNotThrow(() -> save(row, "update"));
    }
}
