/*
 * Calls the SMT difference allocation with point selection on two material rows, where only M1 has
 * a recommended LPN and out_one is "y". It checks that the one locked LPN is written to
 * wms_swh_queue. The DAO helper is a mock whose insertTable call is captured. The recommendation
 * map is keyed by the service's own getMpRecDataKey, so the key always matches what the service
 * looks up.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import static com.renvevex.ims.wms.service.towerandlightshelf.LockLpnTestRows.lpnRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT 差异领料点选分配: 只锁一个 LPN 时, 锁定的 LPN 也写入立库队列 (wms_swh_queue)
 */
class WmsLockLpnRecThreadBySmtMoMpForDiffServiceTest {

    /**
     * Mocked DAO helper: insertTable is captured, so no database is needed.
     */
    private final MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);

    private final WmsLockLpnRecThreadBySmtMoMpForDiffService service = new WmsLockLpnRecThreadBySmtMoMpForDiffService();

    @Test
    @SuppressWarnings("unchecked")
    void oneLpnModeWritesTheQueueRowOfTheLockedLpn() {
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        // Both rows share main_code M1. The first row's material code is also M1, and the second's
        // is M2.
        DataRowImpl row = mtrlRow("M1");
        DataTable mtrlDtTable = new DataTable();
        mtrlDtTable.add(row);
        // M2 has no entry in the recommendation map, so only M1's LPN can be locked.
        mtrlDtTable.add(mtrlRow("M2"));
        // The map row is case-sensitive, so a key must match exactly in case.
        DataRow recMtrlRow = CaseSensitiveDataRowImpl.create();
        // The key comes from the service itself, so the test does not depend on how keys are
        // formed.
        recMtrlRow.setObject(service.getMpRecDataKey(row), List.of(lpnRow("L1")));
        // out_one "y" selects the one-LPN mode this test covers.
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ref_code", "MO1")
                .setString("swh_lotno", "SL1").setString("out_one", "y");

        service.allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 3);

        ArgumentCaptor<Collection<DataRow>> queue = ArgumentCaptor.forClass(Collection.class);
        // Without a count, verify expects exactly one insert into wms_swh_queue.
        verify(masterDaoHelper).insertTable(eq("wms_swh_queue"), queue.capture());
        assertEquals(1, queue.getValue().size());
        // The queued row must carry L1, the only LPN offered.
        assertEquals("L1", queue.getValue().iterator().next().getString("lpn_id"));
    }

    /**
     * Every quantity is set to ten. Device, sub and position codes are fixed, so the rows differ
     * only in material code.
     */
    private static DataRowImpl mtrlRow(final String mtrlCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("main_code", "M1");
        row.setString("mtrl_code", mtrlCode);
        row.setString("sku_code", "");
        row.setString("lotno", "");
        row.setString("dev_code", "D1");
        row.setString("sub_code", "S1");
        row.setString("pos_code", "P1");
        row.setNumeric("needqty_s", BigDecimal.TEN);
        row.setNumeric("mp_qty_s", BigDecimal.TEN);
        row.setNumeric("main_mtrl_sku_mn_qty", BigDecimal.TEN);
        row.setNumeric("main_mtrl_sku_out_qty", BigDecimal.TEN);
        return row;
    }
}
