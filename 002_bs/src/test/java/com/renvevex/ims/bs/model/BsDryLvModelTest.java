/*
 * Seeds two humidity levels in org 001, with only L2 referenced from bs_mtrl_dry. It runs
 * deleteCheck once for each level: the check passes for L1 and throws for L2.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsDryBeTable;
import com.renvevex.ims.bs.dbinit.table.BsDryLvTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlDryTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 湿度等级删除检查: 未被引用的可删, 被物料引用的拒绝
 */
class BsDryLvModelTest {

    @Test
    void deleteCheckRefusesOnlyALevelAMaterialUses() {
        TestDb db = new TestDb("t002_bs_dry_lv");
        db.create(new BsDryLvTable(), new BsDryBeTable(), new BsMtrlDryTable());
        db.insert("bs_dry_lv", Map.of("org_code", "001", "dry_lv_code", "L1"));
        db.insert("bs_dry_lv", Map.of("org_code", "001", "dry_lv_code", "L2"));
        // Material M1 points at L2; L1 has no reference in any table.
        db.insert("bs_mtrl_dry", Map.of("org_code", "001", "mtrl_code", "M1", "dry_lv_code", "L2"));
        BsDryLvModel model = db.wireModel(new BsDryLvModel());

        assertDoesNotThrow(() -> model.deleteCheck(level("L1")));
        // The refusal surfaces as SystemException, not BusinessException.
        assertThrows(SystemException.class, () -> model.deleteCheck(level("L2")));
    }

    /**
     * Builds a one-row table holding only the key columns, org_code 001 and the given dry_lv_code.
     */
    private static DataTable level(final String code) {
        DataTable table = new DataTable();
        table.add(DataRowImpl.create().setString("org_code", "001").setString("dry_lv_code", code));
        return table;
    }
}
