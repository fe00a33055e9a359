/*
 * Runs the wave allocation with point selection on two rows that differ only in point_tag. Only
 * the point_tag "1" row has recommended LPNs. The test checks that the queue receives L1 and L2
 * exactly once each, across exactly two inserts. The captor collects every insert through the
 * mocked DAO helper, and the captured lists are flattened in call order.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import static com.renvevex.ims.wms.service.towerandlightshelf.LockLpnTestRows.lpnRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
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
 * 波次锁定 LPN: 不点选物料已锁定的 LPN, 点选物料不再重复锁定
 */
class WmsLockLpnRecThreadByWaveServiceTest {

    private final MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);

    private final WmsLockLpnRecThreadByWaveService service = new WmsLockLpnRecThreadByWaveService();

    @Test
    @SuppressWarnings("unchecked")
    void pointRowDoesNotLockTheLpnTakenByTheNotPointRow() {
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        // This row, with point_tag "1", is the only one whose key gets recommendations.
        DataRowImpl notPointRow = mtrlRow("1");
        DataTable mtrlDtTable = new DataTable();
        mtrlDtTable.add(notPointRow);
        // The second row, with point_tag "0", is otherwise identical to the first.
        mtrlDtTable.add(mtrlRow("0"));
        DataRow recMtrlRow = CaseSensitiveDataRowImpl.create();
        // Two LPNs, L1 and L2, are offered under the first row's key.
        recMtrlRow.setObject(service.getMpRecDataKey(notPointRow), List.of(lpnRow("L1"), lpnRow("L2")));
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("ref_code", "W1").setString("swh_lotno", "SL1");

        // ref_code W1 names the wave.
        service.allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 3);

        ArgumentCaptor<Collection<DataRow>> queue = ArgumentCaptor.forClass(Collection.class);
        // times(2) requires exactly two inserts into wms_swh_queue.
        verify(masterDaoHelper, times(2)).insertTable(eq("wms_swh_queue"), queue.capture());
        // Flattened in call order, the inserts must hold L1 and L2 once each, so no LPN is locked
        // twice.
        assertEquals(List.of("L1", "L2"), queue.getAllValues().stream().flatMap(Collection::stream)
                .map(r -> r.getString("lpn_id")).collect(Collectors.toList()));
    }

    /**
     * Every row has requirement and unfinished quantities of 5, equal to one recommended LPN's
     * quantity of 5 from lpnRow.
     */
    private static DataRowImpl mtrlRow(final String pointTag) {
        DataRowImpl row = new DataRowImpl();
        row.setString("point_tag", pointTag);
        row.setString("pmn_code", "PMN1");
        row.setString("phase_code", "PH1");
        row.setInt("wave_ref_type", 1);
        row.setString("main_code", "M1");
        row.setString("mtrl_code", "M1");
        row.setString("sku_code", "");
        row.setString("lotno", "");
        row.setNumeric("re_qtys", BigDecimal.valueOf(5));
        row.setNumeric("audit_uncmp_qty", BigDecimal.valueOf(5));
        return row;
    }
}
