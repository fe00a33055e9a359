/*
 * Runs a stock-count balance by material on eleven selected rows and checks that every LPN of
 * every selected seq reaches the single call that deletes outer-box LPN data. An in-memory TestDb
 * holds one material row and one LPN row per seq. Mocks stand in for the strategy, custom, thread
 * and BS services. The thread helper mock runs each submitted task at once on the calling thread,
 * so all tasks finish before the model reads their results. The captured set of LPN keys must end
 * with one entry per LPN.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsComplexMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnAttrTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;
import com.renvevex.ims.wms.dbinit.table.WmsBsMtrlTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsLpnDtTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsMtrlDtTable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * 盘点差异调整 (按物料): 选中超过十个物料行时一个任务处理多个序号, 每个序号的外箱都要计入待删除
 */
class WmsTsHdBalanceModelTest {

    @Test
    void everySeqOfATaskKeepsItsExtLpnsForDeletion() {
        TestDb db = new TestDb("t001_wms_ts_hd_balance");
        // Only the tables the balance path reads are created; each is empty until the loop fills
        // it.
        db.create(new WmsTsMtrlDtTable(), new WmsTsLpnDtTable(), new BsMtrlTable(), new WmsBsMtrlTable(), new BsComplexMtrlTable(),
                new BsLpnStockTable(), new BsLpnAttrTable());
        DataTable selected = new DataTable();
        // Eleven is the smallest count above ten, so at least one task must carry more than one
        // seq.
        for (int seq = 1; seq <= 11; seq++) {
            // Every seq uses the same material, store and count, so seqs differ only in their
            // number and their LPN.
            db.insert("wms_ts_mtrl_dt", Map.of("org_code", "001", "ts_code", "TS1", "seq", seq, "mtrl_code", "M1", "store_code", "S1"));
            // Each seq gets exactly one LPN, L1 to L11, counted (ts_lpn_stat 1) and not yet
            // posted.
            db.insert("wms_ts_lpn_dt", Map.of("org_code", "001", "ts_code", "TS1", "lpn_id", "L" + seq, "seq", seq, "mtrl_code", "M1",
                    "store_code", "S1", "ts_lpn_stat", 1, "is_post", "n"));
            selected.add(DataRowImpl.create().setString("org_code", "001").setString("ts_code", "TS1").setInt("seq", seq));
        }
        WmsStrategyService strategyService = mock(WmsStrategyService.class);
        // Every strategy lookup returns 1, whatever row is passed.
        when(strategyService.getStockBalanceTypeStrategy(any(DataRow.class))).thenReturn(1);
        WmsTsHdCustomService customService = mock(WmsTsHdCustomService.class);
        // The header check always returns a fresh row for org 001, count TS1.
        when(customService.checkWmsTsHdRow(any(), any())).thenReturn(DataRowImpl.create().setString("org_code", "001").setString("ts_code", "TS1"));
        // 每个 LPN 的外箱 (以 lpn_id 代表) 计入待删除
        doAnswer(inv -> {
            // The answer marks each LPN it receives in del_ext_lpn_row, keyed by lpn_id. Entries
            // for all eleven LPNs survive to the final set only if every seq's marks are kept.
            DataRow delExtLpnRow = inv.<DataRow>getArgument(0).getObject("del_ext_lpn_row", DataRow.class);
            inv.<DataTable>getArgument(1).forEach(lpn -> delExtLpnRow.setString(lpn.getString("lpn_id"), "y"));
            return null;
        }).when(customService).executeBalanceData(any(), any());
        SystemThreadHelper threadHelper = mock(SystemThreadHelper.class);
        doAnswer(inv -> {
            // A completion service on a Runnable::run executor runs each task at submit time, so
            // results are queued in submit order with no real threads.
            CompletionService<DataRow> completionService = new ExecutorCompletionService<>(Runnable::run);
            inv.<Collection<Executeable<DataRow>>>getArgument(0).forEach(task -> completionService.submit(task::execute));
            return completionService;
        }).when(threadHelper).submit(anyCollection());
        // wireModel binds the model to the test database and injects the given mocks.
        WmsTsHdBalanceModel model = db.wireModel(new WmsTsHdBalanceModel(), strategyService, customService, threadHelper, mock(BsService.class));

        Params params = new Params();
        params.setString("org_code", "001");
        params.setString("ts_code", "TS1");
        params.setInt("old_bsp075", 1);
        // The selected rows name only org, count and seq, which is how the model finds the seqs to
        // balance.
        params.setObject("select_balance_data", selected);
        model.takeBalanceInventoy(params);

        @SuppressWarnings("unchecked")
        ArgumentCaptor<Set<String>> delExtLpns = ArgumentCaptor.forClass(Set.class);
        // verify with no count expects deleteTsExtLpnData exactly once, so all tasks' LPNs must be
        // merged into one call.
        verify(customService).deleteTsExtLpnData(any(), delExtLpns.capture(), any());
        // Eleven seqs with one LPN each give eleven keys; any lost seq lowers the count.
        assertEquals(11, delExtLpns.getValue().size());
    }
}
