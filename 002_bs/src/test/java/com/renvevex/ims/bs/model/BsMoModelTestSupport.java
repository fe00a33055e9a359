/*
 * Shared fixtures for the work-order model tests: they stub the relation check so it reads orders
 * from bs_mo, insert orders for org 001, and build the rows that a batch delete sends. Call
 * checkMoFromTable only after the bs_mo table exists, because its answer queries that table on
 * every check.
 */
package com.renvevex.ims.bs.model;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.sql.Timestamp;
import java.util.Map;

/**
 * 工单模型测试 (一般、机加、SMT 工单与工单标签设定) 共用的准备: 工单检查与组织 001 的工单资料
 */
final class BsMoModelTestSupport {

    /**
     * The private constructor stops anyone from creating an instance of this holder of static
     * helpers.
     */
    private BsMoModelTestSupport() {
    }

    /** 关联检查按 org_code、mo_code 从 bs_mo 取工单 */
    static void checkMoFromTable(final TestDb db) {
        // Every checkData call is answered with the bs_mo row that matches the argument's org_code
        // and mo_code, so the check sees exactly the orders that the test inserted.
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> db.masterDaoHelper().selectOne(
                "select * from bs_mo where org_code = :org_code and mo_code = :mo_code", (DataRow) inv.getArgument(0)));
    }

    static void mo(final TestDb db, final String moCode, final String wplanCode, final String isCancel) {
        // Every order goes into org 001 with cancel_date at the epoch and include_pos 0. Map.of
        // rejects null values, so callers must pass non-null codes and flags.
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", moCode, "wplan_code", wplanCode, "is_cancel", isCancel,
                "cancel_date", new Timestamp(0L), "include_pos", 0));
    }

    /** 批量删除送来的一行 */
    static DataRow row(final String moCode, final String wplanCode) {
        // Each row carries only the org, order and plan keys. A caller adds any other field, such
        // as bom_side, to the returned row.
        DataRow row = DataRowImpl.create();
        row.setString("org_code", "001");
        row.setString("mo_code", moCode);
        row.setString("wplan_code", wplanCode);
        return row;
    }
}
