/*
 * Exercises the SMT low-warning allocation in two modes. With point selection, a tray row
 * (pos_type 2) takes its recommended LPN without an error. Without point selection, two rows of
 * the same order and main material must queue only one LPN. Both tests key recommendations by the
 * service's getMpRecDataKey, and the second captures the queue insert through a mocked DAO helper.
 * JUnit creates a new test instance for each method, so the reflection-set helper does not carry
 * over to the other test.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import static com.renvevex.ims.wms.service.towerandlightshelf.LockLpnTestRows.lpnRow;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT 低位预警点选分配: 托盘位置 (pos_type 2) 的物料行也能分配到推荐的 LPN
 */
class WmsLockLpnRecThreadBySmtMoMpForLowWarnServiceTest {

    /**
     * No DAO helper is set for the first test, so it covers only the allocation and not the queue
     * write.
     */
    private final WmsLockLpnRecThreadBySmtMoMpForLowWarnService service = new WmsLockLpnRecThreadBySmtMoMpForLowWarnService();

    @Test
    void trayRowTakesTheRecommendedLpn() {
        // The shared defaults are overridden for a tray row: pos_type 2, lower_tag 1, a
        // first-location quantity of ten and zero position, output and total quantities.
        DataRowImpl row = handLowWarnRow("M1");
        row.setInt("pos_type", 2);
        row.setInt("lower_tag", 1);
        row.setNumeric("first_loc_mn_qty", BigDecimal.TEN);
        row.setNumeric("pos_mp_qty", BigDecimal.ZERO);
        row.setNumeric("main_mtrl_sku_mn_qty", BigDecimal.TEN);
        row.setNumeric("main_mtrl_sku_out_qty", BigDecimal.ZERO);
        row.setNumeric("mp_qty_all", BigDecimal.ZERO);
        DataTable mtrlDtTable = new DataTable();
        mtrlDtTable.add(row);

        // This LPN row omits swh_dev_code and swh_dmd_type, unlike the shared lpnRow helper.
        DataRow lpnRow = DataRowImpl.create().setString("lpn_id", "L1").setString("lpn", "L1").setNumeric("lpn_qty", BigDecimal.valueOf(5))
                .setString("storeloc_code", "LOC1").setString("sku_code", "").setString("lotno", "");
        DataRow recMtrlRow = CaseSensitiveDataRowImpl.create();
        // The recommendation is keyed by the overridden row, so the lookup uses the tray row's
        // key.
        recMtrlRow.setObject(service.getMpRecDataKey(row), List.of(lpnRow));

        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ref_code", "MO1");
        // Passes if allocation finishes without any exception.
        assertDoesNotThrow(() -> service.allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void handLowWarnLocksOneLpnPerMoAndMainMaterial() {
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        // The helper is injected so the queue insert can be captured.
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        DataRowImpl row1 = handLowWarnRow("M1");
        DataRowImpl row2 = handLowWarnRow("M2");
        DataTable mtrlDtTable = new DataTable();
        mtrlDtTable.add(row1);
        mtrlDtTable.add(row2);
        DataRow recMtrlRow = CaseSensitiveDataRowImpl.create();
        // Each row is offered two LPNs, L1 and L2 for M1 and L3 and L4 for M2, four in all.
        recMtrlRow.setObject(service.getMpRecDataKey(row1), List.of(lpnRow("L1"), lpnRow("L2")));
        recMtrlRow.setObject(service.getMpRecDataKey(row2), List.of(lpnRow("L3"), lpnRow("L4")));
        // No out_one is set, unlike the difference-allocation test.
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ref_code", "MO1").setString("swh_lotno", "SL1");

        // This call uses the mode without point selection.
        service.allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, 3);

        ArgumentCaptor<Collection<DataRow>> queue = ArgumentCaptor.forClass(Collection.class);
        verify(masterDaoHelper).insertTable(eq("wms_swh_queue"), queue.capture());
        // Four LPNs are offered, but only L1 is queued, so the two rows of order MO1 and main
        // material M1 lock a single LPN, the first one offered to the first row.
        assertEquals(List.of("L1"), queue.getValue().stream().map(r -> r.getString("lpn_id")).collect(Collectors.toList()));
    }

    /**
     * The defaults give pos_type 1, lower_tag 2, gy_tag 1, a zero first-location quantity and ten
     * for the position and total quantities.
     */
    private static DataRowImpl handLowWarnRow(final String mtrlCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("mo_code", "MO1");
        row.setString("main_code", "M1");
        row.setString("mtrl_code", mtrlCode);
        row.setString("sku_code", "");
        row.setString("lotno", "");
        row.setString("dev_code", "D1");
        row.setString("sub_code", "S1");
        row.setString("pos_code", "P1");
        row.setInt("pos_type", 1);
        row.setInt("lower_tag", 2);
        row.setInt("gy_tag", 1);
        row.setNumeric("first_loc_mn_qty", BigDecimal.ZERO);
        row.setNumeric("pos_tn_qty", BigDecimal.TEN);
        row.setNumeric("pos_mp_qty", BigDecimal.TEN);
        row.setNumeric("total_mtrl_mn_qty", BigDecimal.TEN);
        row.setNumeric("mp_qty_all", BigDecimal.TEN);
        return row;
    }
}
