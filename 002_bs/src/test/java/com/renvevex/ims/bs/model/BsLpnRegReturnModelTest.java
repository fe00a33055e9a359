/*
 * Runs two saves of LPN registration rows at once and checks that both sets of rows are stored.
 * One save is a quantity-based batch insert with an empty lpn, and the other is a single MD_LPN
 * row. A model intercept and two latches fix the order of the two saves. The batch save is checked
 * first, then waits until the MD row has been checked, and only then goes on to write. The mocked
 * label service supplies the codes A1 and A2, so the final table should hold A1, A2 and M1.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnRegTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.dao.util.WebDataModelIntercept;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * LPN档案退货: 两个用户同时保存, 一个按数量批量新增, 一个带 MD_LPN 标志新增, 批量新增的行照常生成
 */
class BsLpnRegReturnModelTest {

    @Test
    void batchInsertIsKeptWhileAnotherUserSavesAnMdLpn() throws Exception {
        TestDb db = new TestDb("t002_bs_lpn_reg_return");
        // The log tables are created along with the LPN table because the model writes to them as
        // it saves.
        db.create(new BsLpnRegTable(), new ImsLogTable(), new ImsLogDataTable());
        db.createKeyTable("ims_org", "org_code");
        BsService bsService = mock(BsService.class);
        // Any label request gets these two codes, one for each of the two rows asked for by
        // lpn_qty 2 in the batch row.
        when(bsService.createLabelCode(any())).thenReturn(List.of("A1", "A2"));
        // batchChecked opens once the batch row passes its check, and mdChecked opens once the M1
        // row passes its check; each latch needs a single count.
        CountDownLatch batchChecked = new CountDownLatch(1);
        CountDownLatch mdChecked = new CountDownLatch(1);
        // 批量新增的行检查后, 等另一用户的 MD_LPN 行也检查完再继续保存
        WebDataModelIntercept intercept = new WebDataModelIntercept() {
            @Override
            public void beforeUpdateRow(final AbstractDataModel dataModel, final UpdateRowEventObject event) {
                // Rows are told apart only by lpn, so any row other than M1 takes the batch
                // branch; a repeat call there does not block, because mdChecked is already at
                // zero.
                if ("M1".equals(event.getCurrentRow().getString("lpn"))) {
                    mdChecked.countDown();
                } else {
                    batchChecked.countDown();
                    // Holds the batch save, which runs on the async thread, between its check and
                    // its write until the other user's MD row has been checked on the main thread.
                    await(mdChecked);
                }
            }
        };
        BsLpnRegReturnModel model = db.wireModel(new BsLpnRegReturnModel(), bsService, mock(BsOrgPrmService.class), intercept);

        DataRow batch = DataRowImpl.create();
        batch.setString("_update_type_", "insert");
        batch.setString("org_code", "O1");
        // With an empty lpn and a quantity of 2, the batch row relies on the label service for its
        // codes instead of naming an lpn itself.
        batch.setString("lpn", "");
        batch.setInt("lpn_qty", 2);
        CompletableFuture<DataRow> batchSave = CompletableFuture.supplyAsync(() -> model.update(table(batch)));
        // Starts the MD save only after the batch row has been checked, so both checks happen
        // before either save writes.
        await(batchChecked);
        DataRow md = DataRowImpl.create();
        md.setString("_update_type_", "insert");
        md.setString("org_code", "O1");
        md.setString("lpn", "M1");
        md.setInt("lpn_qty", 1);
        md.setString("lpn_md_code", "_y_");
        // Runs on the main thread, and its beforeUpdateRow call opens mdChecked, which lets the
        // paused batch save go on.
        model.update(table(md));
        // A failed batch save comes back here as an ExecutionException and fails the test; a hang
        // beyond 10 seconds ends in a TimeoutException.
        batchSave.get(10, TimeUnit.SECONDS);

        // Sorting by lpn gives A1, A2, M1, so the two generated rows and the MD row must all be
        // present, with none lost or extra.
        assertEquals(List.of("A1", "A2", "M1"), db.jdbc.queryForList("select lpn from bs_lpn_reg order by lpn", Map.of(), String.class));
    }

    private static void await(final CountDownLatch latch) {
        try {
            // The boolean result is ignored, so a latch that never opens delays the thread by 5
            // seconds and then lets it go on instead of blocking forever.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interrupt after it is
            // caught here.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps one row in a DataTable, because model.update takes a table of rows.
     */
    private static DataTable table(final DataRow row) {
        DataTable table = new DataTable();
        table.add(row);
        return table;
    }
}
