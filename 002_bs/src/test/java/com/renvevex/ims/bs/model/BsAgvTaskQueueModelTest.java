/*
 * Checks that deleting AGV queue rows skips a row whose organisation fails the delete-right check,
 * still deletes the other row, and reports the skipped row as one error.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsAgvTaskQueueTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.UnAuthorityException;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * AGV任务队列删除: 逐行检查组织的删除权限, 无权限组织的行不删除
 */
class BsAgvTaskQueueModelTest {

    @Test
    void rowOfAnOrgWithoutDeleteRightIsNotDeleted() {
        TestDb db = new TestDb("t002_bs_agv_task_queue");
        db.create(new BsAgvTaskQueueTable());
        db.insert("bs_agv_task_queue", Map.of("agv_queue_inc", 1, "org_code", "001"));
        db.insert("bs_agv_task_queue", Map.of("agv_queue_inc", 2, "org_code", "002"));
        AuthorityHelper authorityHelper = mock(AuthorityHelper.class);
        // Only org 002 fails the right check. The mock does nothing for other calls, so org 001
        // passes.
        doThrow(new UnAuthorityException("no right")).when(authorityHelper).checkUrl("delete", "002");
        BsAgvTaskQueueModel model = db.wireModel(new BsAgvTaskQueueModel(), authorityHelper);

        DataTable rows = new DataTable();
        rows.add(queue(1, "001"));
        rows.add(queue(2, "002"));
        DataRow result = model.delData(rows);

        // One error, and is_del 'y' only on queue 1, read back ordered by agv_queue_inc.
        assertEquals(1, result.getInt("total_error_count"));
        assertEquals(List.of("y", "n"), db.jdbc.queryForList("select is_del from bs_agv_task_queue order by agv_queue_inc", Map.of(), String.class));
    }

    /**
     * Builds a delete request row. The old_ values give the key and the current state (is_del 'n',
     * no reason, status 0), and the new values set is_del 'y' with reason 'r'.
     */
    private static DataRowImpl queue(final long queueInc, final String orgCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("org_code", orgCode);
        row.setLong("old_agv_queue_inc", queueInc);
        row.setString("old_is_del", "n");
        row.setNull("old_del_reason");
        row.setString("is_del", "y");
        row.setString("del_reason", "r");
        row.setLong("old_queue_status", 0);
        return row;
    }
}
