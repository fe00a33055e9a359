/*
 * Checks the forced delete of queue rows. compelDelete takes the rows under data_rows and a reason
 * under del_reason, deletes through BsQueueService, and returns success and error counts. No
 * tables are created. The outcome depends only on each row's trx_post flag and on the mocked
 * service.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.bs.service.BsQueueService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 队列强制删除: 遇到已过账的行即停止, 其后未删除的行也算作失败
 */
class BsQueueModelTest {

    @Test
    void rowsAfterPostedRowCountAsErrors() {
        TestDb db = new TestDb("t002_bs_queue");
        BsQueueService service = mock(BsQueueService.class);
        BsQueueModel model = db.wireModel(new BsQueueModel(), service);

        DataTable rows = new DataTable();
        // Rows 1 and 3 are unposted and row 2 is posted, so processing stops at row 2.
        rows.add(queue(1, "n"));
        rows.add(queue(2, "y"));
        rows.add(queue(3, "n"));
        Params params = new Params();
        params.setObject("data_rows", rows);
        params.setString("del_reason", "r");
        DataRow result = model.compelDelete(params);

        // Only row 1 reaches setCompelDelete. Row 2 fails because it is posted, and row 3 is never
        // tried but is still counted, which gives 1 success and 2 errors.
        verify(service, times(1)).setCompelDelete(any());
        assertEquals(1, result.getInt("total_success_count"));
        assertEquals(2, result.getInt("total_error_count"));
    }

    /**
     * Builds a queue row that is not yet deleted, with the given id and post flag.
     */
    private static DataRowImpl queue(final long queueInc, final String trxPost) {
        DataRowImpl row = new DataRowImpl();
        row.setLong("queue_inc", queueInc);
        row.setString("trx_post", trxPost);
        row.setString("is_del", "n");
        return row;
    }
}
