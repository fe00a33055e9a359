/*
 * Calls the private insertTrxQueueAndUpdateStock of QcMrbOvcModel by reflection with every
 * collaborator mocked and QcMrbService returning three MRB LPN rows: L1 keeping 6, a new LPN of 4
 * split from seq 1, and L2 at 0 with 10 scrapped. It verifies that L2's stock row is marked
 * scrapped and that an inbound material transaction of 4 is written for the split LPN.
 */
package com.renvevex.ims.qc.model;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MRB 确认 (库存 LPN 各 10): L1 保留 6 并拆出新 LPN 4, L2 数量 0 全部报废且结果合格
 */
class QcMrbOvcModelTest {

    private static DataRow row(Object... kv) {
        DataRow row = DataRowImpl.create();
        for (int i = 0; i < kv.length; i += 2) {
            row.setObject((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    /**
     * Builds one MRB LPN result row; lpn_rs, qlty_stat_old and qc_scfm_stat are the same on every
     * row, so only identity and quantities vary.
     */
    private static DataRow lpn(int seq, String lpnId, String extSeq, int qty, int scrapQty) {
        return row("org_code", "001", "seq", seq, "lpn_id", lpnId, "ext_seq", extSeq, "lpn_qty", BigDecimal.valueOf(qty),
                "scrap_qty", BigDecimal.valueOf(scrapQty), "lpn_rs", 1, "qlty_stat_old", 2, "qc_scfm_stat", 1);
    }

    @Test
    void confirmScrapsZeroQuantityLpnAndPostsSplitLpnInbound() {
        QcMrbOvcModel model = new QcMrbOvcModel();
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        CheckHelper checkHelper = mock(CheckHelper.class);
        QcMrbService qcMrbService = mock(QcMrbService.class);
        ReflectionTestUtils.setField(model, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(model, "qcMrbService", qcMrbService);
        ReflectionTestUtils.setField(model, "bsService", mock(BsService.class));
        ReflectionTestUtils.setField(model, "uuidHelper", mock(UuidHelper.class));
        ReflectionTestUtils.setField(model, "columnMapHelper", mock(ColumnMapHelper.class));
        // Deep stubs make chained calls on the request helper return mocks instead of null.
        ReflectionTestUtils.setField(model, "requestHelper", mock(RequestHelper.class, RETURNS_DEEP_STUBS));
        // Every select returns a new empty table, so those lookups find no rows.
        when(dao.select(anyString(), any(DataRow.class))).thenAnswer(inv -> new DataTable());
        // A selectOne starting with select sl_code returns SL; other selectOne calls get the mock
        // default.
        when(dao.selectOne(startsWith("select sl_code"), any(DataRow.class))).thenReturn(row("sl_code", "SL"));
        when(checkHelper.checkData(eq("qc_cl"), any(DataRow.class), anyLong()))
                .thenReturn(row("org_code", "001", "mtrl_code", "M", "is_qctrx", "y", "cl_rs", 1));
        // The one-argument checkData echoes the requested lpn_id and reports 10 on hand, quality
        // status 2, not scrapped, zero reviews and no ext_lpn, for every LPN.
        when(checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> row("lpn_id", ((DataRow) inv.getArgument(0)).getString("lpn_id"),
                "org_code", "001", "mtrl_code", "M", "lpn_qty", BigDecimal.TEN, "qlty_stat", 2, "is_scrap", "n", "review_times", 0, "ext_lpn", null));
        DataTable lpns = new DataTable();
        lpns.add(lpn(1, "L1", "1", 6, 0));
        // The row without lpn_id is the new LPN; src_seq 1 ties it to seq 1, so L1's 10 becomes 6
        // kept and 4 split off.
        lpns.add(lpn(2, null, "1", 4, 0).setString("src_seq", "1"));
        // L2 keeps 0 and scraps all 10.
        lpns.add(lpn(3, "L2", "2", 0, 10));
        when(qcMrbService.getMrbLpnResult(any(DataRow.class))).thenReturn(lpns);

        ReflectionTestUtils.invokeMethod(model, "insertTrxQueueAndUpdateStock", row("org_code", "001", "cl_code", "CL1", "mrb_code", "MRB1", "mtrl_code", "M"));

        // The stock update for L2 is found by old_lpn_id and must set is_scrap to y.
        verify(dao).updateTable(eq("bs_lpn_stock"), argThat((DataRow r) -> "L2".equals(r.getString("old_lpn_id"))
                && "y".equals(r.getString("is_scrap"))));
        // io_type 1 with trx_qty 4 is the posting for the split LPN; neither the kept 6 nor the
        // scrapped L2 would match it.
        verify(dao).insertTable(eq("bs_mtrl_tran"), argThat((DataRow r) -> r.getInt("io_type") == 1 && r.getInt("trx_qty") == 4));
    }
}
