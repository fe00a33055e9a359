/*
 * Checks that the lift check counts only tasks of the caller's own organisation against the lift's
 * max_task. The database first gets one valid lift L1 in O1, limited to one task, plus a task of
 * O2 on the same lift code, and the check must pass. After a task of O1 is added, the same check
 * must fail with a BusinessException.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsAgvLiftTaskTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvRcsTaskDtTable;
import com.renvevex.ims.bs.dbinit.table.BsDevLiftTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdTable;
import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 升降梯任务并发检查: 只计本组织的进行中任务, 别的组织同编码升降梯的任务不占本梯名额
 */
class BsAgvLiftCheckDataInterceptTest {

    @Test
    void onlyTasksOfTheSameOrgCountTowardTheLimit() {
        TestDb db = new TestDb("t002_bs_agv_lift_check");
        db.create(new BsDevTable(), new BsDevMdTable(), new BsDevLiftTable(), new BsAgvLiftTaskTable(), new BsAgvRcsTaskDtTable());
        db.insert("bs_dev_md", Map.of("org_code", "O1", "dmd_code", "MD", "dmd_type", 9, "is_vm_dev", "n"));
        db.insert("bs_dev", Map.of("org_code", "O1", "dev_code", "L1", "dmd_code", "MD", "is_valid", "y"));
        // With max_task 1, a single counted task is enough to make the second check fail.
        db.insert("bs_dev_lift", Map.of("org_code", "O1", "dev_code", "L1", "max_task", 1));
        // Same lift code L1 but org O2, so this task and its detail row must not count for O1.
        db.insert("bs_agv_lift_task", Map.of("lift_task_code", "T2", "org_code", "O2", "lift_code", "L1"));
        db.insert("bs_agv_rcs_task_dt", Map.of("rcs_task_code", "R2", "seq", 1, "lift_task_code", "T2", "lift_code", "L1", "sub_task_status", 1));
        BsAgvLiftCheckDataIntercept intercept = db.wire(new BsAgvLiftCheckDataIntercept(), mock(ColumnMapHelper.class));

        // Only O2's task exists so far, so O1's lift still has room.
        assertDoesNotThrow(() -> intercept.check(params(), null));
        db.insert("bs_agv_lift_task", Map.of("lift_task_code", "T1", "org_code", "O1", "lift_code", "L1"));
        db.insert("bs_agv_rcs_task_dt", Map.of("rcs_task_code", "R1", "seq", 1, "lift_task_code", "T1", "lift_code", "L1", "sub_task_status", 2));
        assertThrows(BusinessException.class, () -> intercept.check(params(), null));
    }

    private static DataRow params() {
        // org_code and lift_code pick the lift; check_type 2048 selects the check under test.
        return DataRowImpl.create().setString("org_code", "O1").setString("lift_code", "L1").setLong("check_type", 2048L);
    }
}
