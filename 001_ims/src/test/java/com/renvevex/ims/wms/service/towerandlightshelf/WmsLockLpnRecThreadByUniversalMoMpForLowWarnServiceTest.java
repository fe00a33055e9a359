/*
 * Checks the universal low-warning allocation without point selection. Two material rows of order
 * MO1 that share main material M1 are each offered two LPNs. Only the first LPN of the first row
 * may reach wms_swh_queue. The DAO helper is a mock, and its single insertTable call is captured.
 * Recommendations are keyed by the service's own getMpRecDataKey.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 通用低位预警 (手动低位单据) 不点选分配: 位置数已备够时, 同一工单同一主料只锁一个 LPN
 */
class WmsLockLpnRecThreadByUniversalMoMpForLowWarnServiceTest {

    /**
     * The mock stands in for all writes, and the test reads its captured queue insert.
     */
    private final MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);

    private final WmsLockLpnRecThreadByUniversalMoMpForLowWarnService service = new WmsLockLpnRecThreadByUniversalMoMpForLowWarnService();

    @Test
    @SuppressWarnings("unchecked")
    void handLowWarnLocksOneLpnPerMoAndMainMaterial() {
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        // The rows differ only in material code, M1 and M2, and share order MO1 and main material
        // M1.
        DataRowImpl row1 = mtrlRow("M1");
        DataRowImpl row2 = mtrlRow("M2");
        DataTable mtrlDtTable = new DataTable();
        mtrlDtTable.add(row1);
        mtrlDtTable.add(row2);
        DataRow recMtrlRow = CaseSensitiveDataRowImpl.create();
        // Four LPNs are offered in total, L1 and L2 to the first row and L3 and L4 to the second.
        recMtrlRow.setObject(service.getMpRecDataKey(row1), List.of(lpnRow("L1"), lpnRow("L2")));
        recMtrlRow.setObject(service.getMpRecDataKey(row2), List.of(lpnRow("L3"), lpnRow("L4")));
        // swh_lotno is given, and out_one is not.
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ref_code", "MO1").setString("swh_lotno", "SL1");

        // This call uses the mode without point selection.
        service.allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, 3);

        ArgumentCaptor<Collection<DataRow>> queue = ArgumentCaptor.forClass(Collection.class);
        // Exactly one insert into wms_swh_queue is expected.
        verify(masterDaoHelper).insertTable(eq("wms_swh_queue"), queue.capture());
        // Only L1 is queued, which means one lock for the order and main-material pair, taken from
        // the first row's first LPN.
        assertEquals(List.of("L1"), queue.getValue().stream().map(r -> r.getString("lpn_id")).collect(Collectors.toList()));
    }

    /**
     * Work position and unit codes (wp_code, wu_code) take the place of the SMT tests' sub and
     * position codes. The position quantities are already ten, the level the test header calls
     * "already prepared".
     */
    private static DataRowImpl mtrlRow(final String mtrlCode) {
        DataRowImpl row = new DataRowImpl();
        row.setString("mo_code", "MO1");
        row.setString("main_code", "M1");
        row.setString("mtrl_code", mtrlCode);
        row.setString("sku_code", "");
        row.setString("lotno", "");
        row.setString("dev_code", "D1");
        row.setString("wp_code", "WP1");
        row.setString("wu_code", "WU1");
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
