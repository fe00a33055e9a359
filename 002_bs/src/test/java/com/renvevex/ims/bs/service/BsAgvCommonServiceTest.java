/*
 * Tests BsAgvCommonService on its own TestDb per test. updateRcsTaskAborted is called with only a
 * remark, then the task's status, reason and remark are read back. checkLiftCode is called twice
 * around the insert of a same-org task, to show that tasks of another org do not count toward the
 * lift's max_task.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsAgvLiftLockTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvLiftTaskTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvMdTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvRcsTaskDtTable;
import com.renvevex.ims.bs.dbinit.table.BsAgvRcsTaskTable;
import com.renvevex.ims.bs.dbinit.table.BsDevLiftTable;
import com.renvevex.ims.bs.dbinit.table.BsDevMdTable;
import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * AGV 任务中断: 任务与未完成的流水改为中断, 带中断原因时记中断原因, 带备注时记备注
 */
class BsAgvCommonServiceTest {

    @Test
    void abortWithRemarkOnlyKeepsTheReasonAndSavesTheRemark() {
        TestDb db = new TestDb("t002_bs_agv_common");
        db.create(new BsAgvRcsTaskTable(), new BsAgvRcsTaskDtTable(), new BsAgvMdTable(), new ImsLogTable(), new ImsLogDataTable());
        // Task T1 starts with status 1 and the stored reason "old".
        db.insert("bs_agv_rcs_task", Map.of("org_code", "001", "rcs_task_code", "T1", "rcs_task_status", 1, "aborted_reason", "old"));
        // The sub task of T1 has status 1, the unfinished state the service is expected to move to
        // aborted.
        db.insert("bs_agv_rcs_task_dt", Map.of("rcs_task_code", "T1", "seq", 1, "sub_task_status", 1));
        BsAgvCommonService service = db.wire(new BsAgvCommonService());

        DataRow params = DataRowImpl.create();
        params.setString("rcs_task_code", "T1");
        // No aborted_reason is sent, only a remark.
        params.setString("remark", "stopped by hand");
        service.updateRcsTaskAborted(params);

        // Expected status 6, the stored reason "old" unchanged, and the new remark saved.
        assertEquals(List.of("6/old/stopped by hand"), db.jdbc.queryForList(
                "select rcs_task_status::int||'/'||aborted_reason||'/'||remark from bs_agv_rcs_task", Map.of(), String.class));
    }

    @Test
    void liftCheckCountsOnlyTasksOfTheSameOrg() {
        TestDb db = new TestDb("t002_bs_agv_common");
        db.create(new BsDevTable(), new BsDevMdTable(), new BsDevLiftTable(), new BsAgvLiftLockTable(), new BsAgvLiftTaskTable(), new BsAgvRcsTaskDtTable());
        db.insert("bs_dev_md", Map.of("org_code", "O1", "dmd_code", "MD", "dmd_type", 9, "is_vm_dev", "n"));
        db.insert("bs_dev", Map.of("org_code", "O1", "dev_code", "L1", "dmd_code", "MD", "is_valid", "y"));
        // Lift L1 in org O1 allows one task at a time (max_task 1).
        db.insert("bs_dev_lift", Map.of("org_code", "O1", "dev_code", "L1", "max_task", 1));
        // Task T2 uses the same lift code L1 but belongs to org O2, so the first check for O1 must
        // not count it.
        db.insert("bs_agv_lift_task", Map.of("lift_task_code", "T2", "org_code", "O2", "lift_code", "L1"));
        db.insert("bs_agv_rcs_task_dt", Map.of("rcs_task_code", "R2", "seq", 1, "lift_task_code", "T2", "lift_code", "L1", "sub_task_status", 1));
        BsAgvCommonService service = db.wire(new BsAgvCommonService());
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("lift_code", "L1");

        assertDoesNotThrow(() -> service.checkLiftCode(params));
        // A task of O1 on L1 now reaches max_task 1, so the second check must throw.
        db.insert("bs_agv_lift_task", Map.of("lift_task_code", "T1", "org_code", "O1", "lift_code", "L1"));
        db.insert("bs_agv_rcs_task_dt", Map.of("rcs_task_code", "R1", "seq", 1, "lift_task_code", "T1", "lift_code", "L1", "sub_task_status", 2));
        assertThrows(BusinessException.class, () -> service.checkLiftCode(params));
    }
}
