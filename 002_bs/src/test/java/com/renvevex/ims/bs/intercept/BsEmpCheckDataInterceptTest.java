/*
 * Exercises the employee intercept when E1 has no stored employee record, although posts, work
 * centres, groups and order posts exist for E1. Checks that need that record must be skipped
 * without error. Checks against the passed values must still raise a BusinessException.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsEmpPostTable;
import com.renvevex.ims.bs.dbinit.table.BsGopTable;
import com.renvevex.ims.bs.dbinit.table.BsMoMnPostTable;
import com.renvevex.ims.bs.dbinit.table.BsWcEmpTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 人员检查在查不到人员资料时: 依赖人员资料的检查跳过, 按传入人员检查的给出业务提示, 都不抛空指针
 */
class BsEmpCheckDataInterceptTest {

    @Test
    void checksOfAnEmployeeWithoutStoredRowDoNotCrash() {
        TestDb db = new TestDb("t002_bs_emp_check");
        db.create(new BsEmpPostTable(), new BsWcEmpTable(), new BsMoMnPostTable(), new BsGopTable());
        // mas_rcv_base is created by plain SQL and left empty.
        db.exec("create table mas_rcv_base (org_code varchar(20), rcv_by varchar(20), pt_code varchar(20), is_valid varchar(1))");
        // E1 belongs only to WC2, so the check against WC1 below must fail.
        db.insert("bs_wc_emp", Map.of("org_code", "O1", "wc_code", "WC2", "em_code", "E1"));
        db.insert("bs_gop", Map.of("org_code", "O1", "gop_code", "G1", "gop_level", 1));
        db.insert("bs_gop", Map.of("org_code", "O1", "gop_code", "G2", "gop_level", 2));
        // E1 holds post P1 in group G1 (level 1), while MO1's post P1 sits in group G2 (level 2).
        db.insert("bs_emp_post", Map.of("em_code", "E1", "ps_code", "P1", "gop_code", "G1"));
        db.insert("bs_mo_mn_post", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 1, "wp_code", "WP1", "ps_code", "P1", "gop_code", "G2"));
        BsEmpCheckDataIntercept intercept = db.wire(new BsEmpCheckDataIntercept());

        // Two flags combined; with team_code and isnew set, neither may throw for an employee with
        // no stored record.
        assertDoesNotThrow(() -> intercept.check(params(0x4000L | 0x20000L).setString("team_code", "T1").setString("isnew", "y"), null));
        assertDoesNotThrow(() -> intercept.check(params(0x2000000L).setString("mo_code", "MO1").setString("wp_code", "WP1").setString("ps_code", "P1"), null));
        assertThrows(BusinessException.class, () -> intercept.check(params(0x100000L), null));
        // E1 holds only P1, so P2 is rejected.
        assertThrows(BusinessException.class, () -> intercept.check(params(0x800000L).setString("ps_code", "P2"), null));
        assertThrows(BusinessException.class, () -> intercept.check(params(0x4000000L).setString("wc_code", "WC1"), null));
    }

    private static DataRow params(final long checkType) {
        return DataRowImpl.create().setString("org_code", "O1").setString("em_code", "E1").setLong("check_type", checkType);
    }
}
